package com.cylatec.data.DaxHandler.prehandlers.check;

import com.alibaba.fastjson.JSONObject;

/**
 * “不详"状态的检测
 * 1.配置参数
 * -----------------
 * DataServer:{
 * 	...
 *  type: 此处必须为“noSay”参数
 *  ...
 * }
 * -----------------
 * title: 检验项所在的位置
 * 2.返回数据样例
 * -----------------
 * "data": {
 * 	    "age_age": ""
 * 		"age_ageunit": 50,
 * 	}
 * ----------------
 * 此时age_age值为""，经过此算法处理，返回数据格式如下
 * ----------------------
 * "data": {
 * 		"age_age": 1
 * 		"age_ageunit": 50,
 * 	}
 * 		age_age值为1，说明这条数据的字段age_age的值为空的
 * ----------------------
 *
 *
 */
public class PreCheckNoSayHandler extends PreAbsCheckHandler {

	@Override
	protected int getStatus(String data,JSONObject patient) {

		// An unknown value is abnormal only when isNormalType(patient) is false. A known value is
		// always normal.
		if(isNoSay(data)){
			if(isNormalType(patient)) {
				return TYPEN;
			}else {
				return TYPEA;
			}
		}
		return TYPEN;
	}
}
