/*
 * Stamps each object with the current date as yyyy-MM-dd and with date and time as yyyy-MM-dd
 * HH:mm:ss, under two fixed keys.
 */
package com.cylatec.data.DaX.preprocess.handlers;

import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.preprocess.AbsPreprocessHandler;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * @description 预处理添加操作日期
 */
public class PreGenUpdateDateHandler extends AbsPreprocessHandler {
	private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	private static SimpleDateFormat sdfhms = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	@Override
	public void initialize() {
		
	}
	
	@Override
	public JSONObject preprocess(JSONObject object) {
		// One Date feeds both formats, so the two fields never disagree across a midnight
		// boundary.
		Date date = new Date();
		object.put("生成日期", sdf.format(date));
		object.put("生成日期带十分秒", sdfhms.format(date));
		return object;
	}
	
}
