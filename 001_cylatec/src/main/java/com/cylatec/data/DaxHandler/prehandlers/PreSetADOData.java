/*
 * Copies the smoking and drinking values of each input row onto every document in the "compareDB"
 * collection whose PID equals the row's "患者", renaming 是否吸烟 to 吸烟 and 是否饮酒 to 饮酒. preprocess
 * returns null for every row. Counts of read rows and modified documents are printed when reading
 * completes.
 */
package com.cylatec.data.DaxHandler.prehandlers;

import com.alibaba.fastjson.JSONObject;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.result.UpdateResult;
import com.cylatec.data.DaX.ds.mongo.MDBConnection;
import com.cylatec.data.DaX.preprocess.AbsPreprocessHandler;
import com.cylatec.data.DaX.reader.DSMongoReader;
import com.cylatec.data.DaxHandler.tools.HQTools;

import org.bson.Document;

/**
 * 更新ADO烟酒: 按PID更新ADO中已有数据的吸烟、饮酒
 */
public class PreSetADOData extends AbsPreprocessHandler {

	private int mCount;
	private long mUpdateCount;

	private JSONObject mKeyMapping;

	protected MongoCollection<Document> mDataMongoCollection;

	@Override
	public void initialize() {
		mKeyMapping = new JSONObject();
		mKeyMapping.put("是否吸烟", "吸烟");
		mKeyMapping.put("是否饮酒", "饮酒");
	}

	@Override
	public JSONObject preprocess(JSONObject object) {
		// Bound before the empty-row check, so a missing "compareDB" reader throws even when the
		// first row is empty.
		if (mDataMongoCollection == null) {
			initCollection();
		}

		if (object == null || object.isEmpty()) {
			return null;
		}

		// Counts every non-empty row, including those later skipped for lacking a PID or both
		// mapped fields.
		mCount++;

		String PID = object.getString("患者");
		if (HQTools.isEmpty(PID)) {
			return null;
		}

		Document update = new Document();
		for (String key : mKeyMapping.keySet()) {
			if (object.containsKey(key)) {
				update.put(mKeyMapping.getString(key), object.getString(key));
			}
		}
		if (update.isEmpty()) {
			return null;
		}
		UpdateResult result = mDataMongoCollection.updateMany(new Document("PID", PID), new Document("$set", update));
		// getModifiedCount leaves out matched documents whose values were already equal, so it can
		// be lower than the number of matches.
		mUpdateCount += result.getModifiedCount();
		return null;
	}

	@Override
	public void onAllDocumentReadComplete() {
		System.out.println("共读取数据 " + mCount + " 条, 更新ADO数据 " + mUpdateCount + " 条");
	}

	private void initCollection() {
		DSMongoReader hisprodb = (DSMongoReader) getMultiQueryReaders().get("compareDB");
		if (hisprodb == null) {
			throw new RuntimeException("compareDB不能为空");
		}
		MDBConnection connection = hisprodb.getDbConnection();
		mDataMongoCollection = connection.getDbCollection();
	}
}
