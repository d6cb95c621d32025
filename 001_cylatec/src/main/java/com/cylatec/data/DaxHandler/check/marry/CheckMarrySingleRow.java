/*
 * Codes one record's marital-status value as S0–S4, but only for admission and discharge records
 * whose RID appears in the RID grouping. The code depends on whether the value is stated, whether
 * it is in the "婚姻范围" list and how many anchor-area entities were found for it.
 */
package com.cylatec.data.DaxHandler.check.marry;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaxHandler.check.CheckData;
import com.cylatec.data.DaxHandler.check.Data;

public class CheckMarrySingleRow extends CheckData {

	@Override
	public JSONObject check(JSONObject object) {
		return super.check(object);
	}

	@Override
	protected String getCheckResult(String target, JSONObject object) {
		System.out.println("");

		String recordType = object.getString("记录类型");
		int entityCount = object.getIntValue(mTitle + "锚点区域实体结果个数");
		String rid = object.getString("RID");

		return isSinglePass(target, entityCount, recordType, rid);
	}

	/**
	 * Returns "" when the RID has no group or the type is neither 入院记录 nor 出院记录. An unstated value
	 * gives S4 with 0 entities, otherwise S2. A value outside "婚姻范围" gives S1, and a listed value
	 * gives S0 with exactly 1 entity, otherwise S3; for example, "已婚" with 2 entities gives S3.
	 */
	public String isSinglePass(String marry, int entityCount, String recordType, String rid) {

		JSONObject object = getGroupDocument("RID");
		JSONArray array = object.getJSONArray(rid);
		if (array == null) {
			return "";
		}
		if (!"出院记录".equals(recordType) && !"入院记录".equals(recordType)) {
			return "";
		}
		if (isNoSay(marry)) {
			return entityCount == 0 ? "S4" : "S2";
		}
		if (!Data.getArray("婚姻范围").contains(marry)) {
			return "S1";
		}
		return entityCount == 1 ? "S0" : "S3";
	}

}
