/*
 * Grades each symptom record: it flags whether the symptom time is in range, grades the
 * function/morphology and body-part words against code dictionaries, and adds two dataset-wide
 * ratios before the parent check runs. On the first checkData call it scans the whole dataset once
 * to compute those ratios. It uses paged Mongo queries when the pre-handler's reader is
 * Mongo-backed, and getAllDocument otherwise. It also loads both dictionaries from named query
 * readers, and every later record reuses the ratios and dictionaries.
 */
package com.cylatec.data.DaxHandler.check.rule;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.client.MongoCursor;
import com.cylatec.data.DaX.ds.mongo.MDBConnection;
import com.cylatec.data.DaX.reader.DSMongoReader;
import com.cylatec.data.DaX.reader.DSReader;
import com.cylatec.data.DaxHandler.libs.scode.AbsEncode;
import com.cylatec.data.DaxHandler.libs.scode.EncodeBW;
import com.cylatec.data.DaxHandler.libs.scode.EncodeZZ;
import com.cylatec.data.DaxHandler.tools.HQTools;

import java.util.ArrayList;
import java.util.Hashtable;

import org.bson.Document;

public class CheckRuleSymptom extends CheckRuleDB {

	/**
	 * Set before the one-time setup runs, so setup happens on the first checkData call only.
	 */
	private boolean mIsInited;

	/**
	 * Dictionaries keyed by center word; they stay empty when the matching query reader is absent,
	 * which makes checkZZ and checkBW return 0.
	 */
	private JSONObject mZZCode = new JSONObject();
	private JSONObject mBWCode = new JSONObject();

	private String mAddTime;

	/**
	 * Positional arguments for HQTools.isInTimeRange in this order; entry 0 is also the field
	 * passed to HQTools.judgeTime, and entry 1 is a date pattern.
	 */
	private String[] mTimeRangeParams = { "症状时间", "yyyy-MM-dd HH:mm:ss", "出生年", "系统单行自检代码（出生年）", "QCCode（出生年）", "记录时间戳", "系统单行自检代码（记录时间戳）", "QCCode（记录时间戳）" };

	@Override
	public void setParams(JSONObject params) throws Exception {
		super.setParams(params);
		mAddTime = params.getString("addTime");

		// A missing addTime is accepted, as is any value containing 天 or lacking 月 or 日; only a
		// value with both 月 and 日 and no 天 reaches the exception below.
		if (mAddTime == null || mAddTime.contains("天") || !mAddTime.contains("月") || !mAddTime.contains("日"))
			return;

		throw new Exception("参数 ‘addTime’:" + mAddTime + " 数据格式错误");
	}

	private MDBConnection mDBConnection;

	private void initPreData() {
		// The connection is cached after the first lookup; a non-Mongo reader leaves it null, so
		// the document-list path is taken.
		if (mDBConnection == null) {
			DSReader reader = mPreHandler.getReader();
			if (reader instanceof DSMongoReader)
				mDBConnection = ((DSMongoReader) reader).getDbConnection();
		}

		if (mDBConnection != null) {
			initPreDataByMongo();
		} else {
			initPreByDataExcel();
		}
	}

	/**
	 * @category 根据excel
	 */
	private void initPreByDataExcel() {
		int uNormalLen = 0;
		int uNormalZZTimeLen = 0;
		JSONArray all = getAllDocument();
		int count = all.size();
		for (int i = 0; i < count; i++) {
			JSONObject json = all.getJSONObject(i);
			if (!isInRange(json) && HQTools.judgeTime(json, mTimeRangeParams[0])) {
				uNormalLen++;
			}
			String zzTime = json.getString("症状时间");
			if (isNoSay(zzTime)) {
				uNormalZZTimeLen++;
			}
		}
		// Both ratios divide by the full record count; with no records the float division 0/0
		// gives NaN.
		mCSRatio = (float) uNormalLen / count;
		mZZTimeRatio = (float) uNormalZZTimeLen / count;
	}

	/**
	 * @category 根据数据库
	 */
	private void initPreDataByMongo() {
		int uNormalLen = 0;
		int uNormalZZTimeLen = 0;
		int skip = 0;
		int limit = 500;
		boolean hasMore = true;
		MongoCursor<Document> docs = null;
		while (hasMore) {
			// Pages through the collection 500 at a time; skip is both the offset and the running
			// total of records read, so it is the divisor below.
			docs = mDBConnection.getDbCollection().find().limit(limit).skip(skip).iterator();
			int count = 0;
			while (docs.hasNext()) {
				skip++;
				count++;
				String str = docs.next().toJson();
				JSONObject json = JSONObject.parseObject(str);
				if (!isInRange(json) && HQTools.judgeTime(json, mTimeRangeParams[0])) {
					uNormalLen++;
				}
				String zzTime = json.getString("症状时间");
				if (isNoSay(zzTime)) {
					uNormalZZTimeLen++;
				}
			}
			System.out.println("已计算数据 " + skip + " 条");
			// A short page ends the loop: 1200 records give pages of 500, 500 and 200, while
			// exactly 1000 records need a third, empty query.
			if (count < limit) {
				hasMore = false;
			}
		}
		System.out.println("已全部完成计算...");

		mCSRatio = (float) uNormalLen / skip;
		mZZTimeRatio = (float) uNormalZZTimeLen / skip;

	}

	private boolean isInRange(JSONObject object) {
		return HQTools.isInTimeRange(object, mTimeRangeParams[0], mTimeRangeParams[1], mTimeRangeParams[2], mTimeRangeParams[3], mTimeRangeParams[4], mTimeRangeParams[5], mTimeRangeParams[6], mTimeRangeParams[7], mAddTime);
	}

	protected float mCSRatio = 0;
	protected float mZZTimeRatio = 0;

	@Override
	public void checkData(JSONObject object) {
		if (!mIsInited) {
			mIsInited = true;
			initPreData();
			initCodeTool();
		}

		// 脏数据
		boolean inRange = isInRange(object);
		object.put("isInTimeRange", inRange);
		// 症状字码
		int zzCode = checkZZ(object);
		object.put("zzCode", zzCode);
		// 部位编码
		int bwCode = checkBW(object);
		object.put("bwCode", bwCode);
		// 脏数据
		object.put("csRatio", mCSRatio);
		// 症状时间缺失占比
		object.put("zzTimeRatio", mZZTimeRatio);

		super.checkData(object);
	}

	/**
	 * Returns 0 when the word is unspecified or matches no dictionary entry, 1 when the code, HT
	 * code or standard-name field fails checkCode, and 2 when all three pass.
	 */
	private int checkZZ(JSONObject object) {
		String word = object.getString("功能/形态中心词");
		if (isNoSay(word)) {
			return 0;
		}
		ArrayList<JSONObject> objList = getObjectList(word, mZZCode);
		if (objList.size() == 0) {
			return 0;
		}

		boolean passed = checkCode(objList, object, "功能/形态编码", "code");
		if (!passed)
			return 1;

		passed = checkCode(objList, object, "功能/形态HT码", "HTCode");
		if (!passed)
			return 1;

		passed = checkCode(objList, object, "功能/形态标准名称", "症状描述标准词");
		if (!passed)
			return 1;

		return 2;
	}

	/**
	 * An unspecified field passes. Every &-separated part must equal, or be contained in, the
	 * codeTitle value of some entry: "A1&B2" against entries coded "A1,A3" and "B2" passes, while
	 * "A1&C9" stops at C9 and fails.
	 */
	private boolean checkCode(ArrayList<JSONObject> objList, JSONObject object, String title, String codeTitle) {
		String headCode = object.getString(title);
		if (HQTools.isNoSay(headCode))
			return true;

		// 多个编码以 & 分隔 每个编码都须在某个编码对象中找到
		String[] codes = headCode.split("&");
		boolean founded = false;
		for (String code : codes) {
			founded = false;
			for (JSONObject headObject : objList) {
				String cd = getValue(headObject, codeTitle);
				if (cd == null)
					continue;
				if (code.equals(cd) || cd.contains(code)) {
					founded = true;
					break;
				}
			}
			if (!founded)
				break;
		}
		return founded;
	}

	/**
	 * Keys absent from the dictionary are skipped, so a partly unknown word still yields its known
	 * entries.
	 */
	private ArrayList<JSONObject> getObjectList(String word, JSONObject codeObject) {
		ArrayList<JSONObject> objList = new ArrayList<>();
		String[] words = word.split("&");
		for (String key : words) {
			JSONObject json = codeObject.getJSONObject(key);
			if (json != null) {
				objList.add(json);
			}
		}
		return objList;
	}

	/**
	 * Same 0/1/2 grading as checkZZ, applied to the body-part word and its dictionary.
	 */
	private int checkBW(JSONObject object) {
		String word = object.getString("部位中心词");
		if (isNoSay(word)) {
			return 0;
		}
		ArrayList<JSONObject> objList = getObjectList(word, mBWCode);
		if (objList.size() == 0) {
			return 0;
		}
		
		boolean passed = checkCode(objList, object, "部位中心词编码", "code");
		if (!passed)
			return 1;
		
		passed = checkCode(objList, object, "部位中心词HT码", "HTCode");
		if (!passed)
			return 1;
		
		passed = checkCode(objList, object, "部位中心词标准名称", "部位描述标准词");
		if (!passed)
			return 1;
		
		return 2;
	}

	/**
	 * Missing or empty values come back as 未提及, never null.
	 */
	protected String getValue(JSONObject object, String title) {
		String v = object.getString(title);
		if (v == null || "".equals(v)) {
			v = "未提及";
		}
		return v;
	}

	/**
	 * Each dictionary is built only from documents of the given type; a reader stored under these
	 * names must be a DSMongoReader or the cast throws.
	 */
	private void initCodeTool() {
		Hashtable<String, DSReader> readerMap = mPreHandler.getMultiQueryReaders();
		DSMongoReader queryReader = (DSMongoReader) readerMap.get("症状编码");
		if (queryReader != null) {
			MDBConnection conn = queryReader.getDbConnection();

			Document query = new Document("type", "功能形态词");
			MongoCursor<Document> docs = conn.getDbCollection().find(query).iterator();

			AbsEncode encode = new EncodeZZ(); // 症状编码类
			mZZCode = encode.getCodeWordJson(docs);
		}

		queryReader = (DSMongoReader) readerMap.get("部位编码");
		if (queryReader != null) {
			MDBConnection conn = queryReader.getDbConnection();

			Document query = new Document("type", "中心词");
			MongoCursor<Document> docs = conn.getDbCollection().find(query).iterator();

			AbsEncode encode = new EncodeBW();
			mBWCode = encode.getCodeWordJson(docs);
		}

	}

}
