/*
 * Checks one record through the TITLES_ZD_QC columns in order: the field at index 0 via
 * checkDataName, then the time field at index 1, then the field at index 2, which must be
 * empty-like or exactly 有, 无 or 不详. Each stage runs only when the previous one found nothing, so
 * the abnormal flag is set at most once.
 */
package com.cylatec.data.DaxHandler.qdc.checkabnormal;

import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaxHandler.tools.OTableTypes;

/**
 * 检查诊断异常
 */
public class CheckZhenDuan extends CheckAbnormal {

	private String[] mValues = { "有", "无", "不详" };

	@Override
	public void check(JSONObject doc) {
		// 检查诊断名称
		int type = checkDataName(doc, OTableTypes.TITLES_ZD_QC[0]);
		if (type == CheckAbnormal.ABNORMAL_TYPE_YC) {
			// 设置异常
			setAbnormal(doc, CheckAbnormal.ABNORMAL_TYPE_YC);
		} else if (type == 2) {
			// 设置删除
			setDelete(doc, true);
			// 设置异常
			setAbnormal(doc, CheckAbnormal.ABNORMAL_TYPE_YC);
		} else {
			// 检查是否是时间格式要求
			String datestr = doc.getString(OTableTypes.TITLES_ZD_QC[1]);
			if (!isTimeFormatOK(datestr)) {
				// 设置异常
				setAbnormal(doc, CheckAbnormal.ABNORMAL_TYPE_YC);
			} else {
				// 确定性
				String value = doc.getString(OTableTypes.TITLES_ZD_QC[2]);
				// 空的不是异常
				if (value == null) {
					return;
				}
				// Y、空、未提及的不是异常
				if (isY(value)) {
					return;
				}
				// For example "可能" matches none of mValues and falls through to the abnormal flag.
				for (int i = 0; i < mValues.length; i++) {
					if (value.equals(mValues[i])) {
						return;
					}
				}
				setAbnormal(doc, CheckAbnormal.ABNORMAL_TYPE_YC);
			}
		}

	}

}
