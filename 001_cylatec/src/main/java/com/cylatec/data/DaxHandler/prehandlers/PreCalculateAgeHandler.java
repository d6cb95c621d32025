/*
 * Computes a year difference between two fields of a document and writes it as a string to a
 * result path. setParams parses the result path. For each of the minuend and subtrahend objects it
 * also parses a data path and an optional date pattern. preprocess reads both values through
 * getYear and subtracts them, storing "未提及" when either year is 0. Each value may be a number, a
 * digits-only string or a date in its own pattern.
 */
package com.cylatec.data.DaxHandler.prehandlers;

import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.dispatch.DataDispatcher;
import com.cylatec.data.DaX.path.JsonDocUtil;
import com.cylatec.data.DaX.path.JsonPath;
import com.cylatec.data.DaX.path.JsonPathParser;
import com.cylatec.data.DaX.preprocess.AbsPreprocessHandler;
import com.cylatec.data.DaxHandler.tools.HQTools;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang.StringUtils;

public class PreCalculateAgeHandler  extends AbsPreprocessHandler {
	
	/**
	 * Each operand keeps its own path and pattern, so the two fields may use different date
	 * formats.
	 */
	private JsonPath mMinuendPath;
	private SimpleDateFormat mMinuendSDF;
	
	private JsonPath mSubtrahendPath;
	private SimpleDateFormat mSubtrahendSDF;
	
	private JsonPath mResultPath;
	
	@Override
	public void initialize() {
		
	}

	@Override
	public void setParams(JSONObject params) throws Exception {
		super.setParams(params);
		// resultPath is required, and a missing one aborts configuration before either operand is
		// read.
		String resultPath = params.getString("resultPath");
		if (resultPath == null) {
			throw new Exception("参数输出结果路径'resultPath'不能为空");
		}
		
		mResultPath = JsonPathParser.parse(resultPath);
		
		JSONObject minuend = params.getJSONObject("minuend");
		if (HQTools.isJsonObjectEmpty(minuend)) {
			throw new Exception("参数被减数'minuend'不能为空");
		}
		String path = minuend.getString("path");
		if (HQTools.isEmpty(path)) {
			throw new Exception("参数被减数'minuend'内数据路径'path'不能为空");
		}
		
		mMinuendPath = JsonPathParser.parse(path);
		
		String format = minuend.getString("format");
		if (HQTools.isEmpty(format)) {
			// When no pattern is given, the default uses a 24-hour HH.
			format = "yyyy-MM-dd HH:mm:ss";
		}
		
		mMinuendSDF = new SimpleDateFormat(format);
		
		
		JSONObject subtrahend = params.getJSONObject("subtrahend");
		if (HQTools.isJsonObjectEmpty(subtrahend)) {
			throw new Exception("参数被减数'subtrahend'不能为空");
		}
		
		path = subtrahend.getString("path");
		if (HQTools.isEmpty(path)) {
			throw new Exception("参数被减数'subtrahend'内数据路径'path'不能为空");
		}
		
		mSubtrahendPath = JsonPathParser.parse(path);
		
		format = subtrahend.getString("format");
		if (HQTools.isEmpty(format)) {
			format = "yyyy-MM-dd HH:mm:ss";
		}
		
		mSubtrahendSDF = new SimpleDateFormat(format);
		
	}
	
	@Override
	public JSONObject preprocess(JSONObject object) {
		// When HQTools.isJsonObjectEmpty reports true, null is returned and nothing is written.
		if (HQTools.isJsonObjectEmpty(object)) {
			return null;
		}
		
		String age = null;
		
		int minuend = getYear(object, mMinuendPath, mMinuendSDF);
		int subtrahend = getYear(object, mSubtrahendPath, mSubtrahendSDF);
		
		// 0 marks a year that is missing, unstated or cannot be parsed. Either side being 0 gives
		// "未提及", while a negative difference is written as it is.
		if (minuend == 0 || subtrahend == 0) {
			age = "未提及";
		} else {
			// A minuend of 60 and a subtrahend of 20 give "40".
			int result = minuend - subtrahend;
			age = result + "";
		}
		
		// The result goes into the same document that is returned, with null passed as the second
		// argument.
		JsonDocUtil.putData(mResultPath, null, age, object);
		return object;
	}

	/**
	 * Reads the value at the path. A number gives its int value, a digits-only string is parsed as
	 * a number, and any other string gives the year parsed with sdf. Anything else, and any
	 * failure, gives 0.
	 */
	private int getYear(JSONObject object, JsonPath path, SimpleDateFormat sdf) {
		int year = 0;
		
		Object yearObj = DataDispatcher.getDataFromPaths(path.getSections(), object);
		
		if (yearObj instanceof Number) {
			year = ((Number) yearObj).intValue();
		} else if (yearObj instanceof String) {
			String yearS = (String) yearObj;
			if (HQTools.isNoSay(yearS)) {
				year = 0;
			} else if (StringUtils.isNumeric(yearS)) {
				// Digits only, such as "1980", are used directly as a year, and the fraction of
				// the double is dropped.
				double yearD = Double.valueOf(yearS);
				year = (int) yearD;
			} else {
				try {
					Date date = sdf.parse(yearS);
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(date);
					year = calendar.get(Calendar.YEAR);
				} catch (ParseException e) {
					// A parse failure is only logged; year stays 0, and preprocess turns that into
					// "未提及".
					System.out.println("不是时间格式数据:" + yearS);
				}
			}
		}
		
		return year;
	}
}
