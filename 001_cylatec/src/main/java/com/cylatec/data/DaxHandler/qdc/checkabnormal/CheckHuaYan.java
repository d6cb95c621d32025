/*
 * Checks one record through the TITLES_HY_QC columns: the field at index 0 goes through
 * checkDataName, and the time field at index 3 is validated only when that name is normal.
 */
package com.cylatec.data.DaxHandler.qdc.checkabnormal;

import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaxHandler.tools.OTableTypes;

/**
 * 检查化验异常
 * 
 * 输入项与输出项接口说明： 输入项： 
 * 输入内容：[Q-创建记录表]一条表格数据，比如[Q日程系列表]中的一条。
 * 输出内容： 
 * （1）[Q系列表]数据异常情况[数据异常]，异常状态：
 * 异常状态：化验名称非空（非未提及），不是时间格式的（格式yyyy-MM-dd HH:mm:ss)
 */
public class CheckHuaYan extends CheckAbnormal {

	public CheckHuaYan() {
	}

	@Override
	public void check(JSONObject doc) {
		// 检查化验名称
		int type = checkDataName(doc, OTableTypes.TITLES_HY_QC[0]);
		// Code 2 means several records share this RID. The record then gets 异常删除=true and is also
		// flagged abnormal, with both fields going into the same update.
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
			String datestr = doc.getString(OTableTypes.TITLES_HY_QC[3]);
			if (!isTimeFormatOK(datestr)) {
				// 设置异常
				setAbnormal(doc, CheckAbnormal.ABNORMAL_TYPE_YC);
			}
		}
	}

}
