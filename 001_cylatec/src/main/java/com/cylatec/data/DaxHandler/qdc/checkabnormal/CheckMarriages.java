/*
 * Flags "婚姻状况" when it is present, not empty-like, and not exactly equal to an entry of the array
 * returned by Data.getArray("婚姻范围").
 */
package com.cylatec.data.DaxHandler.qdc.checkabnormal;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaxHandler.check.Data;

/**
 * 检查婚姻状况异常
 * 输入项： 
 * 输入内容：[Q系列表]一条表格数据，比如[Q日程系列表]中的一条。
 * 输出内容：[Q系列表]数据异常情况[数据异常]，值不在[婚姻范围]内即为异常；
 */
public class CheckMarriages extends CheckAbnormal {

	public CheckMarriages() {

	}

	@Override
	public void check(JSONObject doc) {
		String title = "婚姻状况";
		String value = doc.getString(title);
		// 未提及和空的不是异常
		if (value == null) {
			return;
		}
		//未提及
		if ("未提及".equals(value)) {
			return;
		}
		// Y、空、未提及的不是异常
		if (isY(value)) {
			return;
		}
		boolean isAbnormal = true;
		JSONArray array = Data.getArray("婚姻范围");
		// Comparison is exact string equality with each entry; the first match ends the search and
		// leaves the record normal.
		for (int i = 0; i < array.size(); i++) {
			if (value.equals(array.getString(i))) {
				isAbnormal = false;
				break;
			}
		}
		if (isAbnormal) {
			// 设置异常
			setAbnormal(doc, CheckAbnormal.ABNORMAL_TYPE_YC);
		}
	}

}
