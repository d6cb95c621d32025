/*
 * Checks one record through the TITLES_ZZ_QC columns: the field at index 0 goes through
 * checkDataName, and code 2 also sets 异常删除=true. When the name is normal, the time field at index
 * 2, not index 1, must be empty-like or a parseable "yyyy-MM-dd HH:mm:ss" value.
 */
package com.cylatec.data.DaxHandler.qdc.checkabnormal;

import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaxHandler.tools.OTableTypes;

/**
 * 检查症状异常
 */
public class CheckZhengZhuang extends CheckAbnormal {

	public CheckZhengZhuang() {

	}
	@Override
	public void check(JSONObject doc) {
		// 检查症状名称
		int type = checkDataName(doc, OTableTypes.TITLES_ZZ_QC[0]);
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
			String datestr = doc.getString(OTableTypes.TITLES_ZZ_QC[2]);
			if (!isTimeFormatOK(datestr)) {
				// 设置异常
				setAbnormal(doc, CheckAbnormal.ABNORMAL_TYPE_YC);
			}
		}
	}

}
