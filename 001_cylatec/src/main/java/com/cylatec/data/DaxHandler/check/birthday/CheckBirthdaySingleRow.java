/*
 * Single-row birth-year check against a second field that holds either a birth date or an age. On
 * first use it scans all documents, counting rows per RID and keeping a parsed record time per
 * RID. Later rows use that count for the share-of-rows test on missing years, and the time for
 * turning an age into a birth year. The date pattern from the 'time' parameter parses both the
 * record times and birth dates.
 */
package com.cylatec.data.DaxHandler.check.birthday;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaxHandler.tools.HQTools;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Set;

public class CheckBirthdaySingleRow extends CheckBirthdayAbs {

	private float mRatio, mAgeVar;
	private int mBirthYearMin, mBirthYearMax;
	private int mCount;
	private String mUnique = "RID";
	private String mCheckTitle,mTypeTitle,mTimeTitle;
	private SimpleDateFormat mSDF = new SimpleDateFormat();
	private JSONObject mPreJson;

	@Override
	public void setParams(JSONObject parms) throws Exception {
		super.setParams(parms);
		mCheckTitle = parms.getString("checkTitle");
		if (isNull(mCheckTitle)) {
			throw new Exception("参数‘checkTitle’不能为空");
		}
		mTypeTitle = parms.getString("typeTitle");
		if (isNull(mTypeTitle)) {
			throw new Exception("参数‘typeTitle’不能为空");
		}
		// A zero or absent value falls back to a default: ratio 0.1, minimum year 1900, allowed
		// gap 1.
		mRatio = parms.getFloatValue("ratio");
		if (mRatio == 0) mRatio = 0.1f;
		mBirthYearMin = parms.getIntValue("birthYearMin");
		if (mBirthYearMin == 0) mBirthYearMin = 1900;
		Calendar calendar = Calendar.getInstance();
		// The upper bound is the current year at configuration time.
		mBirthYearMax = calendar.get(Calendar.YEAR);
		mAgeVar = parms.getFloatValue("ageVar");
		if (mAgeVar == 0) mAgeVar = 1;
		checkParamTime(parms);
	}
	
	private void checkParamTime(JSONObject parms) throws Exception {
		JSONObject timeParam = parms.getJSONObject("time");
		if (timeParam == null) throw new Exception("参数'time'不能为空");
		Set<String> titles = timeParam.keySet();
		// The single key names the time field; its value is the date pattern.
		if (titles.size() != 1) throw new Exception("参数'time'内只能有一个key");
		mTimeTitle = titles.iterator().next();
		String type = timeParam.getString(mTimeTitle);
		if (isNull(type)) throw new Exception("参数'time'里面值不能为空");
		mSDF.applyPattern(type);
	}
	
	private void initPreData() {
		mPreJson = new JSONObject();
		JSONArray documents = getAllDocument();
		mCount = documents.size();
		for (int i = 0; i < mCount; i++) {
			JSONObject json = documents.getJSONObject(i);
			String rid = json.getString(mUnique);
			if (rid == null) continue;
			String date = json.getString(mTimeTitle);
			JSONObject ridData = mPreJson.getJSONObject(rid);
			if (ridData == null) {
				ridData = new JSONObject();
				mPreJson.put(rid, ridData);
			}
			// Counted before the date is checked, so rows without a usable date still add to the
			// RID's count; a later parsed time overwrites an earlier one.
			int count = ridData.getIntValue("count");
			count++;
			ridData.put("count", count);
			if (HQTools.isNoSay(date)) continue;
			try {
				Date date2 = mSDF.parse(date);
				long time = date2.getTime();
				if (time != 0) {
					ridData.put("time", time);
				}
			} catch (ParseException e) {
				continue;
			}
		}
	}

	@Override
	protected String getCheckResult(String val, JSONObject object) {
		if (mPreJson == null) initPreData();
		if (isNoSay(val)) return getNoSayCode(object);
		// Text such as '1985.0' truncates to 1985.
		int year = (int) Float.parseFloat(val);
		if (year == 0) return getNoSayCode(object);
		return getSayCode(object,year);
	}
	
	private JSONObject getRidObject(JSONObject json) {
		String rid = json.getString(mUnique);
		if (rid == null) {
			return null;
		}
		return  mPreJson.getJSONObject(rid);
	}
	
	private String getNoSayCode(JSONObject json) {
		JSONObject obj = getRidObject(json);
		if (obj == null) return "";
		float len = obj.getFloatValue("count");
		// E.g. 3 rows of 50 give 0.06, below the 0.1 default, so S2.
		if (len / mCount < mRatio) {
			return "S2"; 
		}
		return "S1";
	}
	
	/**
	 * Out-of-range years give S4; a missing check value or an underivable year gives S0; otherwise
	 * a gap above ageVar gives S3.
	 */
	private String getSayCode(JSONObject json, int tar) {
		if (tar < mBirthYearMin || tar > mBirthYearMax) {
			return "S4";
		}
		String checkValue = json.getString(mCheckTitle);
		if (isNoSay(checkValue)) return "S0";
		int time = getTime(json);
		if (time == 0) return "S0";
		int dv = Math.abs(tar - time);
		if (dv <= mAgeVar) return "S0";
		return "S3";
	}
	
	private int getTime(JSONObject json) {
		String type = json.getString(mTypeTitle);
		if (type == null) return 0;
		String val = json.getString(mCheckTitle);
		if (val == null)return 0;
		Calendar cal = Calendar.getInstance();
		try {
			if ("出生日期".equals(type)) {
				cal.setTime(mSDF.parse(val));
				return cal.get(Calendar.YEAR);
			} else if ("年龄".equals(type)) {
				JSONObject obj = getRidObject(json);
				if (obj == null) return 0;
				long time = obj.getLongValue("time");
				int recordYear = 0;
				if (time != 0) {
					cal.setTimeInMillis(time);
					recordYear = cal.get(Calendar.YEAR);
				} 
				try {
					// Age text is truncated like the year. Record year 2020 with age 40 gives
					// 1980; with no record time the result is negative and clamped to 0, which
					// getSayCode treats as S0.
					int age = (int) Float.parseFloat(val);
					int res = recordYear - age;
					if (res < 0) res = 0;
					return res;
				} catch (Exception e) {}
				return 0;
			}
		} catch (ParseException e) {
			return 0;
		}
		return 0;
	}
}
