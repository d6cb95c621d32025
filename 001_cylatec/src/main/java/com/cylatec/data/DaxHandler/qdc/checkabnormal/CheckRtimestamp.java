/*
 * Flags "记录时间戳" when it is present, not empty-like, and not a 19-character value that parses as
 * "yyyy-MM-dd HH:mm:ss".
 */
package com.cylatec.data.DaxHandler.qdc.checkabnormal;

import com.alibaba.fastjson.JSONObject;

/**
 * 检查记录时间戳异常
 */
public class CheckRtimestamp extends CheckAbnormal {

	public CheckRtimestamp() {

	}
	@Override
	public void check(JSONObject doc) {
		String title = "记录时间戳";
		String value = doc.getString(title);
		if (value == null) {
			return;
		}
		if (!isTimeFormatOK(value)) {
			// 设置异常
			setAbnormal(doc, CheckAbnormal.ABNORMAL_TYPE_YC);
		}
	}
}
