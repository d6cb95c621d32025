/*
 * Flags the field named by getCheckTitle, "吸烟" here, when it is present, not empty-like and not
 * exactly 有, 无 or 未提及. Subclasses reuse the same rule by overriding the title.
 */
package com.cylatec.data.DaxHandler.qdc.checkabnormal;

import com.alibaba.fastjson.JSONObject;

/**
 * 检查吸烟异常
 *
 */
public class CheckXiYan extends CheckAbnormal {

	private String[] mValues = { "有", "无", "未提及" };

	@Override
	public void check(JSONObject doc) {
		String title = getCheckTitle();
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
		for (int i = 0; i < mValues.length; i++) {
			if (value.equals(mValues[i])) {
				isAbnormal = false;
				break;
			}
		}
		if (isAbnormal) {
			// 设置异常
			setAbnormal(doc, CheckAbnormal.ABNORMAL_TYPE_YC);
		}
	}

	/**
	 * Overridable hook that chooses which field check reads.
	 */
	public String getCheckTitle() {
		return "吸烟";
	}

}
