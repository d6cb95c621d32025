/*
 * Flags the "出生年" field as abnormal unless it is missing, empty-like, a positive number, or digits
 * mixed only with 天, 月, 年 or 岁.
 */
package com.cylatec.data.DaxHandler.qdc.checkabnormal;

import com.alibaba.fastjson.JSONObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 出生年异常
 * 
 * 选择异常的规则：  空，未提及的不是异常，出生年可以出现数字和天月年岁，其它就
 * 是异常  
 *  
 *
 */
public class CheckBirthYear extends CheckAbnormal {

	public CheckBirthYear() {

	}

	@Override
	public void check(JSONObject doc) {
		String title = "出生年";
		Object value = doc.get(title);
		// 未提及和空的不是异常
		if (value == null || "未提及".equals(value)) {
			return;
		}
		// 字符串的情况
		String result = null;
		if (value instanceof String) {
			String valueStr = (String) value;
			// Y、空、未提及的不是异常
			if (isY(valueStr)) {
				return;
			}
			try {
				// Any string Float.valueOf accepts is checked only for sign: "1990" passes, while
				// "0" and "-3" are flagged.
				float year = Float.valueOf(valueStr);
				if (year <= 0) {
					result = RESULT_CANTKNOW;
				}
			} catch (Exception e) {
				// 如果不是数字，则检查是否包含天月年岁
				Pattern pattern = Pattern.compile("\\D");
				Matcher matcher = pattern.matcher(valueStr);
				String find;
				while (matcher.find()) {
					find = matcher.group();
					if (!"天月年岁".contains(find)) {
						result = RESULT_CANTKNOW;
						break;
					}
				}
			}
		} else {
			// A non-string value is taken as a Number; any other type fails this cast.
			float data = ((Number) value).floatValue();
			if (data <= 0) {
				result = RESULT_CANTKNOW;
			}
		}
		if (result != null) {
			// 设置异常
			setAbnormal(doc, CheckAbnormal.ABNORMAL_TYPE_YC);
		}
	}
}
