/*
 * Single-row address check for admission and discharge records. Each address field gets a status
 * under '<field>状态', and an overall status is written, S3 only when an admission record mentions
 * none of the three fields. Other record types pass through unchanged.
 */
package com.cylatec.data.DaxHandler.check.address;

import com.alibaba.fastjson.JSONObject;

public class CheckAddressSingleRow extends CheckAddressAbs {

	@Override
	public void setParams(JSONObject parms) throws Exception {
		parms.put("title", "");
		super.setParams(parms);
		if (isNull(mResultName)) {
			throw new Exception("参数‘resultName’不能为空");
		}
	}
	
	
	@Override
	public JSONObject check(JSONObject object) {
		// Null or empty input yields null, not the input.
		if (object == null || object.isEmpty()) return null;
		String form = getData(object,"记录类型");
		if (form == null) return object;
		if ("入院记录".equals(form) || "出院记录".equals(form)) {
			int noSayCount = 0;
			for (int i = 0; i < mTitles.length; i++) {
				String title = mTitles[i];
				String val = getData(object,title);
				// Calls the private three-argument overload, not the override below.
				String result = getCheckResult(title,val,object);
				setResult(object, title + "状态", result);
				if (isNoSay(val)) noSayCount ++;
			}
			String allState = "S0";
			if (noSayCount == 3 && "入院记录".equals(form)) {
				allState = "S3";
			}
			setCheckResult(object, null, allState);
			return object;
		}
		return object;
	}
	
	/**
	 * A missing value in a discharge record gives S0 when the anchor entity count is 0 (absent
	 * counts as 0), else S2; in an admission record it gives an empty status. A present value
	 * gives S0 for a listed province, S1 otherwise.
	 */
	private String getCheckResult(String key,String val,JSONObject json) {
		String form = getData(json,"记录类型");
		if (form == null) return "";
		if ("入院记录".equals(form) || "出院记录".equals(form)) {
			String countTitle = "锚点区域实体结果个数";
			int entityCount = json.getIntValue(countTitle);
			if (isNoSay(val)) {
				if ("出院记录".equals(form)) {
					if (entityCount == 0) return "S0";
					return "S2";
				}
			} else {
				for (int i = 0; i < mProvinces.length; i++) {
					String province = mProvinces[i];
					if (val.equals(province)) return "S0";
				}
				return "S1";
			}
		
			return "";
		}
		return "";
	}
	
	
	@Override
	protected String getCheckResult(String val, JSONObject object) {
		String form = getData(object,"记录类型");
		if (form == null) return "";
		if ("入院记录".equals(form) || "出院记录".equals(form)) {
			if (isNoSay(val)) {
				if ("出院记录".equals(form)) {
					return "S2";
				}
				return "";
			} else {
				for (int i = 0; i < mProvinces.length; i++) {
					String province = mProvinces[i];
					if (val.equals(province)) return "S0";
				}
				return "S1";
			}
		}
		return "";
	}
}
