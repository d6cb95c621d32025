/*
 * Cross-row birth-year check that groups rows by PID, once, for both the year field and the check
 * field. Each row is classified by comparing its group's distinct plausible years with its group's
 * distinct check values. The year threshold and the lower bound for plausible years come from the
 * parameters.
 */
package com.cylatec.data.DaxHandler.check.birthday;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaxHandler.tools.HQTools;

import java.util.Calendar;

public class CheckBirthdayMoreRow extends CheckBirthdayAbs {

	private int mYearDValue, mStartYear;
	private String mCheckStr;
	private JSONArray mTitles;
	private JSONObject mJsonData;
	private JSONObject mCheckJsonData;
	private String mPidTitle = "PID";
	
	@Override
	public void setParams(JSONObject parms) throws Exception {
		super.setParams(parms);
		Integer yearDValue = parms.getInteger("yearDValue");
		if (yearDValue == null) {
			throw new Exception("参数‘yearDValue’不能为空");
		}
		mYearDValue = yearDValue;
		Integer startYear = parms.getInteger("startYear");
		if (startYear == null) {
			throw new Exception("参数‘startYear’不能为空");
		}
		mStartYear = startYear;
		mCheckStr = parms.getString("check");
		if (mCheckStr == null) {
			throw new Exception("参数‘check’不能为空");
		}
		// Built only once, holding the year field and the check field names.
		if (mTitles == null) {
			mTitles = new JSONArray();
			mTitles.add(mTitle);
			mTitles.add(mCheckStr);
		}
	}

	@Override
	protected String getCheckResult(String val, JSONObject object) {
		// Both groupings are loaded lazily on the first row and reused for all later rows.
		if (mCheckJsonData == null) {
			mCheckJsonData = getGroupDocument(mPidTitle, mCheckStr);
		}
		if (mJsonData == null) {
			mJsonData = getGroupDocument(mPidTitle,mTitle);
		}
		String pid = getData(object, mPidTitle);
		if (pid == null) return "";
		JSONArray titleArray = mJsonData.getJSONArray(pid);
		JSONArray checkArray = mCheckJsonData.getJSONArray(pid);
		if (titleArray == null) {
			titleArray = new JSONArray();
		}
		if (checkArray == null) {
			checkArray = new JSONArray();
		}
		JSONArray years = HQTools.distinct(removeUnreasonable(titleArray));
		JSONArray centers = HQTools.distinct(checkArray);
		String code = "";
		// One check value gives C0 for one year, C1 or C2 for several years within or beyond
		// yearDValue, and C6 for none; several check values map the same way to C3, C4, C5 and C7.
		if (centers.size() <= 1) {
			if (years.size() == 1) {
				code = "C0";
			} else if (years.size() >= 2) {
				int dvalue = getMaxDValue(years);
				if (dvalue <= mYearDValue) {
					code = "C1";
				} else {
					code = "C2";
				}
			} else {
				code = "C6";
			}
		} else {
			if (years.size() == 1) {
				code = "C3";
			} else if (years.size() >= 2) {
				int dvalue = getMaxDValue(years);
				if (dvalue <= mYearDValue) {
					code = "C4";
				} else {
					code = "C5";
				}
			} else {
				code = "C7";
			}
		}
		return code;
	}
	
	/**
	 * Drops '未提及' and empty entries and keeps years from startYear through the current year as
	 * floats; e.g. with startYear 1900, 1850 is dropped and 1985 kept.
	 */
	private JSONArray removeUnreasonable(JSONArray jsonArray) {
		JSONArray array = new JSONArray();
		for (int i = 0; i < jsonArray.size(); i++) {
			if (!"未提及".equals(jsonArray.getString(i)) && !"".equals(jsonArray.getString(i))) {
				float year = jsonArray.getFloat(i);
				Calendar calendar = Calendar.getInstance();
				if(year < mStartYear || year > calendar.get(Calendar.YEAR)) {
					continue;
				} else {
					array.add(year);
				}
			}
		}
		return array;
	}
	
	/**
	 * Largest pairwise gap, e.g. [1978, 1983, 1980] gives 5; fewer than two years gives 0.
	 */
	private int getMaxDValue(JSONArray years) {
		int max = 0;
		for (int i = 0; i < years.size()-1; i++) {
			int year = years.getIntValue(i);
			for (int j = i + 1; j < years.size(); j++) {
				int otherYear = years.getIntValue(j);
				int dv = Math.abs(year - otherYear);
				if (dv > max) {
					max = dv;
				}
			}
		}
		return max;
	}
}
