/*
 * Adds a "noSayRatio" value to each record before the inherited rule checks. The ratio is the
 * share of admission or discharge RIDs whose first seen record has an unstated drug name, and it
 * is computed once over the whole data set on the first checkData. That data comes from the Mongo
 * reader in pages of 500, or from getAllDocument when there is no Mongo reader. findDataFromDB
 * maps a drug name to its ATC code and standard English and Chinese names.
 */
package com.cylatec.data.DaxHandler.check.rule;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.client.MongoCursor;
import com.cylatec.data.DaX.ds.mongo.MDBConnection;
import com.cylatec.data.DaX.reader.DSMongoReader;
import com.cylatec.data.DaX.reader.DSReader;

import org.bson.Document;

public class CheckRuleMedicine extends CheckRuleDB {

	@Override
	public void setParams(JSONObject params) throws Exception {
		super.setParams(params);
		// setParams must run before the first checkData, because collObject counts RIDs into these
		// two maps, and records of any other type are skipped.
		mRidObject = new JSONObject();
		mRidObject.put("入院记录", new JSONObject());
		mRidObject.put("出院记录", new JSONObject());
	}

	@Override
	public void checkData(JSONObject object) {

		if (!mIsInited) {
			mIsInited = true;
			initPreData();
		}

		float ratio = 0;
		String type = object.getString("记录类型");
		// Any type other than 入院记录, including a missing one, gets the discharge ratio.
		if ("入院记录".equals(type)) {
			ratio = mRatioRY;
		} else {
			ratio = mRatioCY;
		}

		object.put("noSayRatio", ratio);
		super.checkData(object);
	}

	private float mRatioRY;
	private float mRatioCY;

	private boolean mIsInited;

	private JSONObject mRidObject;

	private MDBConnection mDBConnection;

	private void initPreData() {
		if (mDBConnection == null) {
			DSReader reader = mPreHandler.getReader();
			if (reader instanceof DSMongoReader) {
				mDBConnection = ((DSMongoReader) reader).getDbConnection();
			}
		}
		if (mDBConnection != null) {
			initPreDataByMongo();
		} else {
			initPreByDataExcel();
		}

		int RYLen = mRidObject.getJSONObject("入院记录").size();
		int CYLen = mRidObject.getJSONObject("出院记录").size();

		// For example, 200 admission RIDs with 50 unstated give 0.25; a type with no RIDs gives
		// 0f/0, which is NaN.
		mRatioRY = (float) mCountRY / RYLen;
		mRatioCY = (float) mCountCY / CYLen;
		// The RID maps are needed only for these counts, so they are released afterwards.
		mRidObject = null;
	}

	private void collObject(JSONObject json) {

		String rid = json.getString("RID");
		String type = json.getString("记录类型");
		JSONObject otype = mRidObject.getJSONObject(type);
		if (otype == null) return; // 只统计入院记录和出院记录
		// getIntValue gives 0 for an unseen RID, so only the first record per RID is counted and
		// later duplicates are ignored.
		int size = otype.getIntValue(rid);
		if (size == 0) {
			otype.put(rid, 1);

			String name = json.getString("用药名称");
			if (isNoSay(name)) {
				if ("入院记录".equals(type)) {
					mCountRY++;
				} else {
					mCountCY++;
				}
			}
		}
	}

	private int mCountRY;
	private int mCountCY;

	private void initPreByDataExcel() {
		JSONArray all = getAllDocument();
		int count = all.size();

		for (int i = 0; i < count; i++) {
			JSONObject json = all.getJSONObject(i);
			collObject(json);
		}
	}

	private void initPreDataByMongo() {
		// skip advances by one per document, and paging stops on a short page. 1200 documents are
		// read as 500, 500, 200; exactly 1000 need a third, empty page.
		int skip = 0;
		int limit = 500;
		boolean hasMore = true;
		MongoCursor<Document> docs = null;

		while (hasMore) {
			docs = mDBConnection.getDbCollection().find().limit(limit).skip(skip).iterator();
			int count = 0;
			while (docs.hasNext()) {
				skip++;
				count++;
				String str = docs.next().toJson();
				JSONObject json = JSONObject.parseObject(str);
				collObject(json);
			}

			System.out.println("已计算数据 " + skip + " 条");

			if (count < limit) {
				hasMore = false;
			}
		}
		System.out.println("已全部完成计算...");
	}

	@Override
	protected JSONArray findDataFromDB(String key) {
		JSONArray iatc = new JSONArray();
		Document document = new Document();
		// Returns an empty array on no match or a "/" source; otherwise one entry built from the
		// first matching document.
		document.append("药物名称", key);

		MongoCursor<Document> docs = mMGDBConnection.getDbCollection().find(document).iterator();
		if (docs.hasNext()) {
			Document doc = docs.next();

			String name = doc.getString("原抓取用药ATC出处");
			if (name != null && ("/".equals(name) || "／".equals(name))) {
				return iatc;
			}

			JSONObject json = new JSONObject();
			json.put("用药名称", doc.getString("药物名称"));
			json.put("ATC", doc.getString("原抓取用药ATC"));
			json.put("ATC英文名", doc.getString("原抓取用药标准英文名"));
			json.put("ATC标准名", doc.getString("原抓取用药标准中文名"));
			iatc.add(json);
		}
		return iatc;
	}

}
