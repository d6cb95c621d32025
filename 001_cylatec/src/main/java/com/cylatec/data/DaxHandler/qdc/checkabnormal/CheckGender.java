/*
 * Flags "性别" as abnormal when it is present, not empty-like, and not exactly one of the mGenders
 * values.
 */
package com.cylatec.data.DaxHandler.qdc.checkabnormal;

import com.alibaba.fastjson.JSONObject;

/**
 * 检查性别异常
 */
public class CheckGender extends CheckAbnormal {
	/* 性别范围 */
	private String[] mGenders = { "男", "女", "未提及", "未知的性别" };

	@Override
	public void check(JSONObject doc) {
		String title = "性别";
		String value = doc.getString(title);
		// 空的不是异常
		if (value == null) {
			return;
		}
		// Y、空、未提及的不是异常
		if (isY(value)) {
			return;
		}
		boolean isAbnormal = true;
		for (int i = 0; i < mGenders.length; i++) {
			// Exact match only, so "男性" or " 男" is flagged.
			if (value.equals(mGenders[i])) {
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
