/*
 * Classifies a single admission or discharge record by whether its 性别 value is unstated, a listed
 * gender, or something else, weighed against the anchor area's entity count.
 */
package com.cylatec.data.DaxHandler.check.gender;

import com.alibaba.fastjson.JSONObject;

public class CheckGenderSingleRow extends CheckGenderAbs {
	@Override
	public void setParams(JSONObject params) throws Exception {
		if(params.get("title") == null) {
			params.put("title","") ;
		}
		
		super.setParams(params);
	}
	
	@Override
	protected String getCheckResult(String target, JSONObject object) {
		String anchorArea = object.getString("锚点区域");
		
		if(isNull(anchorArea)) return "";
		
		String type = object.getString("记录类型");
		
		if(!"出院记录".equals(type) && !"入院记录".equals(type)) {
			return "" ;
		}
		String gender = object.getString("性别") ;
		
		// The float count is truncated to an int, so a listed gender with count 1 gives S0, and a
		// count of 0 or 2 gives S3.
		int count = (int) object.getFloatValue("锚点区域实体结果个数");
		
		if(isNoSay(gender)) {
			if(count == 0) {
				return "S4";
			}
			else {
				return "S2" ;
			}
		}
		else if(isInGenderSet(gender)) {
			if(count == 1) {
				return "S0";
			}
			else {
				return "S3" ;
			}
		}
		else {
			return "S1";
		}
	}
	
	
}
