/*
 * Contract for a checker: configure it with setParams, then call check for each row.
 */
package com.cylatec.data.DaxHandler.check;

import com.alibaba.fastjson.JSONObject;

public interface CheckDataInfterface {

	/**
	 * 设置规则相关参数
	 */
	void setParams(JSONObject params) throws Exception;
	/**
	 * 校验数据
	 * @param object
	 * @return
	 */
	JSONObject check(JSONObject object);
}
