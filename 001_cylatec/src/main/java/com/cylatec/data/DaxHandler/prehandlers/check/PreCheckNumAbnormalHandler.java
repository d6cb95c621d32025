/*
 * Gives TYPEA when the value does not parse as a float or lies outside the optional min/max, and
 * TYPEN otherwise. The bounds are inclusive: with min 0 and max 10, "10" is normal, while "10.5"
 * and "abc" are abnormal.
 */
package com.cylatec.data.DaxHandler.prehandlers.check;

import com.alibaba.fastjson.JSONObject;

/**
 * 校验数字异常: 不是数字, 或超出可选的最小值min/最大值max, 则为异常
 */
public class PreCheckNumAbnormalHandler extends PreAbsCheckNoSayHandler {
	protected Float mMin;
	protected Float mMax;

	@Override
	public void setParams(JSONObject obj) throws Exception {
		super.setParams(obj);

		mMin = obj.getFloat("min");
		mMax = obj.getFloat("max");
	}

	@Override
	protected int getSayStatus(String data, JSONObject patient) {
		int ret = TYPEN;
		try {
			float num = Float.parseFloat(data);
			if (mMin != null && num < mMin) {
				ret = TYPEA;
			} else if (mMax != null && num > mMax) {
				ret = TYPEA;
			}
		} catch (Exception e) {
			ret = TYPEA;
		}
		return ret;
	}

}
