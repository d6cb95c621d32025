/*
 * Cross-row address check that, on first use, scans every document and groups them by the unique
 * field. For each group it collects the distinct values of the check field, and for each address
 * field the distinct recognised province names. Each later row is then classified per address
 * field by whether its group has one or several check values and one or several provinces. The row
 * also gets a group-wide code when no field holds a province. The grouped cache is built once and
 * kept for the object's life.
 */
package com.cylatec.data.DaxHandler.check.address;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class CheckAddressMoreRow extends CheckAddressAbs {

	private String mUnique, mCheck;
	
	@Override
	public void setParams(JSONObject parms) throws Exception {
		// Overwrites any caller-supplied title with an empty one, changing the caller's map,
		// before the base setup runs.
		parms.put("title", "");
		super.setParams(parms);
		mUnique = parms.getString("unique");
		mCheck = parms.getString("check");
		if (mResultName == null || mCheck == null || mUnique == null) {
			throw new Exception("参数'mCheck','resultName','unique'均不能为空");
		}
	}
	
	private JSONObject mJsonData = null;
	
	private void initPreLoadData() {
		mJsonData = new JSONObject();
		JSONArray documents = getAllDocument();
		for (int k = 0; k < documents.size(); k++) {
			JSONObject json = documents.getJSONObject(k);
			String unique = json.getString(mUnique);
			if (unique != null) {
				// Per group, each key maps to an array of distinct strings, so repeats across rows
				// are stored once.
				JSONObject rid = mJsonData.getJSONObject(unique);
				if (rid == null) {
					rid = new JSONObject();
					mJsonData.put(unique, rid);
				}
				String check = json.getString(mCheck);
				if (check != null) {
					JSONArray checks = rid.getJSONArray(mCheck);
					if (checks != null) {
						boolean isNew = true;
						for (int i = 0; i < checks.size(); i++) {
							String tmp = checks.getString(i);
							if (tmp.equals(check)) {
								isNew = false;
								break;
							}
						}
						if (isNew) checks.add(check);
					} else {
						checks = new JSONArray();
						rid.put(mCheck, checks);
						checks.add(check);
					}
				}
				for (int i = 0; i < mTitles.length; i++) {
					checkTitle(json,rid,mTitles[i]);
				}
			}
		}
	}
	
	private void checkTitle(JSONObject json,JSONObject rid, String title) {
		String address = json.getString(title);
		if (isNoSay(address)) return;
		// Values not in the province list are dropped, so they count the same as missing.
		if (!isInAddressSet(address)) return;
		JSONArray checks = rid.getJSONArray(title);
		if (checks != null) {
			boolean isNew = true;
			for (int i = 0; i < checks.size(); i++) {
				String tmp = checks.getString(i);
				if (tmp.equals(address)) {
					isNew = false;
					break;
				}
			}
			if (isNew) checks.add(address);
		} else {
			checks = new JSONArray();
			rid.put(title, checks);
			checks.add(address);
		}
	}
	
	@Override
	protected String getCheckResult(String val, JSONObject json) {
		return null;
	}

	@Override
	public JSONObject check(JSONObject json) {
		if (mJsonData == null) {
			initPreLoadData();
		}
		String unique = json.getString(mUnique);
		if (isNull(unique)) return json;
		JSONObject uniqueData = mJsonData.getJSONObject(unique);
		JSONArray checks = uniqueData.getJSONArray(mCheck);
		if (checks == null) return json;
		int noSayCount = 0;
		for (int i = 0; i < mTitles.length; i++) {
			String target = mTitles[i];
			JSONArray ads = uniqueData.getJSONArray(target);
			String result = "";
			// With one check value a field gets C0, or C1 if it holds two or more provinces;
			// several check values give C2 or C3 the same way.
			if (checks.size() <= 1) {
				if (ads == null || ads.size() == 0) noSayCount ++;
				if (ads != null && ads.size() > 1) {
					result = "C1";
				} else {
					result = "C0";
				}
			} else {
				if (ads == null || ads.size() == 0) noSayCount ++;
				if (ads != null && ads.size() > 1) {
					result = "C3";
				} else {
					result = "C2";
				}
			}
			json.put(target + "多行自检结果", result);
		}
		// Only when no field has any province: C4 for one check value, C5 for several.
		if (noSayCount == mTitles.length) {
			String allCheck = "C4";
			if (checks.size() > 1) allCheck = "C5";
			json.put(mResultName, allCheck);
		}
		return json;
	}
}
