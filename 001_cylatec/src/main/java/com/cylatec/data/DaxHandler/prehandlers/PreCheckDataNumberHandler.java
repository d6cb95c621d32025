/*
 * Checks each document's PID against a comparison Mongo collection, counting PIDs that occur more
 * than once and PIDs that are not found. On the first preprocess call, initCollection loads the
 * whole "compareDB" collection into an in-memory map of PID counts. Every later lookup uses that
 * map, not the database. PIDs that are not found are grouped by 中心, and onAllDocumentReadComplete
 * prints the totals and the groups. preprocess always returns null, so no document continues down
 * the pipeline.
 */
package com.cylatec.data.DaxHandler.prehandlers;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.cylatec.data.DaX.ds.mongo.MDBConnection;
import com.cylatec.data.DaX.preprocess.AbsPreprocessHandler;
import com.cylatec.data.DaX.reader.DSMongoReader;
import com.cylatec.data.DaxHandler.tools.HQTools;

import org.bson.Document;

/**
 * <p>
 * 按PID与对比库中的数据核对, 统计未找到的和重复的数据数
 * </p>
 */
public class PreCheckDataNumberHandler extends AbsPreprocessHandler {
	/**
	 * Set by initCollection, and also used as the flag that shows whether the in-memory map has
	 * been loaded.
	 */
	protected MongoCollection<Document> mDataMongoCollection;
	private int mRepeatCount = 0;
	private int mNotFoundCount = 0;
	/**
	 * PIDs that were not found, grouped under each 中心 value and printed at the end.
	 */
	private JSONObject mKeys = new JSONObject();
	/**
	 * Maps each PID to the number of times it occurs in the comparison collection. It is built
	 * once and not updated afterwards.
	 */
	private JSONObject mAllADO = new JSONObject();
	/**
	 * Counts non-empty documents, including those with no PID.
	 */
	private int mCount;

	@Override
	public void setParams(JSONObject params) throws Exception {
		super.setParams(params);
	}
	
	@Override
	public void initialize() {
		
	}

	@Override
	public JSONObject preprocess(JSONObject object) {
		if (mDataMongoCollection == null) {
			initCollection();
		}
		
		if (object == null || object.isEmpty()) {
			return null;
		}
		
		mCount++;
		String PID = object.getString("PID");
		if (HQTools.isEmpty(PID)) {
			return null;
		}
		
		long count = 0;
		// getIntValue gives 0 for a PID that is absent from the map.
		count = mAllADO.getIntValue(PID);
		
		// A PID that occurs exactly once is a match and is not counted. A PID stored 3 times adds
		// 1, not 3, for each incoming document that carries it.
		if (count > 1) {
			mRepeatCount++;
			System.out.println("发现重复项->count:" + count + ",PID:" + PID + ",医院:" + object.getString("中心"));
		} else if (count == 0) {
			String hospatil = object.getString("中心");
			JSONArray array = mKeys.getJSONArray(hospatil);
			if (array == null) {
				array = new JSONArray();
				mKeys.put(hospatil, array);
			}
			array.add(PID);
			mNotFoundCount++;
			System.out.println("未找到PID->PID:" + PID + ",医院:" + object.getString("中心"));
		}
		
		return null;
	}
	
	protected long searchInDB(String key, String value) {
		Document filter = new Document(key, value);
		return mDataMongoCollection.count(filter);
	}

	@Override
	public void onAllDocumentReadComplete() {
		System.out.println("共对比数据 " + mCount + " 条,其中未在数据库中查询到 " + mNotFoundCount + " 条,重复数据 " + mRepeatCount + " 条");
		System.out.println(mKeys.toJSONString());
	}

	private void initCollection() {
		// A reader must be registered as "compareDB" among the multi-query readers, or the first
		// preprocess call throws.
		DSMongoReader hisprodb = (DSMongoReader) getMultiQueryReaders().get("compareDB");
		if (hisprodb == null) {
			throw new RuntimeException("compareDB不能为空");
		}
		
		MDBConnection connection = hisprodb.getDbConnection();
		mDataMongoCollection = connection.getDbCollection();
		System.out.println("==下载所有的ADO数据==");
		MongoCursor<Document> docs = mDataMongoCollection.find().iterator();
		
		while (docs.hasNext()) {
			Document doc = docs.next();
			String PID = doc.getString("PID");
			// Each stored document adds 1 to the count for its PID.
			int count = mAllADO.getIntValue(PID);
			mAllADO.put(PID, ++count);
		}
		
		System.out.println("==所有的ADO数据下载完成==");
	}
}
