/*
 * Turns each incoming record that has a 患者 value into a MongoDB document, renaming known keys
 * through mKeyMapping, and buffers it. After all records are read, the whole batch goes into the
 * compareDB collection with one insertMany. initialize must run before preprocess, because it
 * creates both the mapping and the buffer.
 */
package com.cylatec.data.DaxHandler.prehandlers;

import com.alibaba.fastjson.JSONObject;
import com.mongodb.client.MongoCollection;
import com.cylatec.data.DaX.ds.mongo.MDBConnection;
import com.cylatec.data.DaX.preprocess.AbsPreprocessHandler;
import com.cylatec.data.DaX.reader.DSMongoReader;
import com.cylatec.data.DaxHandler.tools.HQTools;

import java.util.ArrayList;
import java.util.Set;

import org.bson.Document;

public class PreUploadADOHandler extends AbsPreprocessHandler {

	@Override
	public void setParams(JSONObject params) throws Exception {
		super.setParams(params);
	}

	/**
	 * Counts every non-empty record, including those dropped for lacking 患者, so the printed total
	 * can exceed the number inserted.
	 */
	private int mCount;
	
	@Override
	public void initialize() {
		
		mKeyMapping = new JSONObject();
		mKeyMapping.put("患者", "PID");
		mKeyMapping.put("出生年份", "出生年");
		mKeyMapping.put("婚姻", "婚姻状况");
		mKeyMapping.put("婚姻取值代码", "婚姻状况取值代码");
		mKeyMapping.put("婚姻取值RID", "婚姻状况取值RID");
		mKeyMapping.put("是否吸烟", "吸烟");
		mKeyMapping.put("是否饮酒", "饮酒");
		
		
		mInserts = new ArrayList<>();
	}

	@Override
	public JSONObject preprocess(JSONObject object) {
		
		// The collection is resolved on the first call, before any check on the input.
		if (mDataMongoCollection == null) {
			 initCollection();
		}
		
		if (object == null || object.isEmpty()) {
			return null;
		}
		
		mCount++;
		
		String PID = object.getString("患者");
		if (HQTools.isEmpty(PID)) {
			return null;
		}
		
		// Every value is stored as a string. For example, 出生年份 is saved as 出生年 and 患者 as PID,
		// while unmapped keys keep their names.
		Set<String> keys = object.keySet();
		Document doc = new Document();
		for (String key : keys) {
			String value = object.getString(key);
			String dbKey = mKeyMapping.getString(key);
			if (dbKey != null) {
				doc.put(dbKey, value);
			}else {
				doc.put(key, value);
			}
		}
		mInserts.add(doc);
		return null;
	}
	
	@Override
	public void onAllDocumentReadComplete() {
		// insertMany不接受空列表
		if (!mInserts.isEmpty()) {
			mDataMongoCollection.insertMany(mInserts);
		}
		
		System.out.println("共插入数据 " + mCount + " 条");
	}
	
	private ArrayList<Document> mInserts;
	
	private JSONObject mKeyMapping;
	
	protected MongoCollection<Document> mDataMongoCollection;
	
	private void initCollection() {
		DSMongoReader hisprodb = (DSMongoReader) getMultiQueryReaders().get("compareDB");
		if (hisprodb == null) {
			throw new RuntimeException("compareDB不能为空");
		}
		MDBConnection connection = hisprodb.getDbConnection();
		mDataMongoCollection = connection.getDbCollection();
	}
}
