/*
 * Joins every element of the array found at data_path into one string, using consymbol (comma by
 * default) as the separator. The string is stored at generated_path, which must be a root path
 * starting with $. setParams parses both paths. When the value at data_path is missing or is not
 * an array, preprocess logs a warning and returns the object unchanged.
 */
package com.cylatec.data.DaX.preprocess.handlers;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.dispatch.DataDispatcher;
import com.cylatec.data.DaX.path.JsonDocUtil;
import com.cylatec.data.DaX.path.JsonPath;
import com.cylatec.data.DaX.path.JsonPathParser;
import com.cylatec.data.DaX.preprocess.AbsPreprocessHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * @description 预处理字符串数组连接
 */
public class PreStringArrConcatHandler extends AbsPreprocessHandler {
	private static Logger logger = Logger.getLogger(PreStringArrConcatHandler.class.getSimpleName());
	
	private JsonPath dataPath; 
	private JsonPath generatedPath;
	private String concatStr = ",";
	
	@Override
	public void setParams(JSONObject params) throws Exception {
		super.setParams(params);
	
		
		dataPath = JsonPathParser.parse(params.getString("data_path"));
		generatedPath = JsonPathParser.parse(params.getString("generated_path"));
		String consymbol = params.getString("consymbol");
		// A missing consymbol keeps the comma; an explicit empty string joins with no separator.
		concatStr = consymbol == null ? concatStr : consymbol;
	}
	
	@Override
	public JSONObject preprocess(JSONObject object) {
		Object data = DataDispatcher.getDataFromPaths(dataPath.getSections(), object);
		if (data == null || !(data instanceof JSONArray)){
			logger.log(Level.WARNING, "找不到要组合的数据:"+dataPath);
			return object;
		}
		
		JSONArray arrayToConcat = (JSONArray)data;
		String allStr = "";
		for (int i = 0; i < arrayToConcat.size(); i++){
			// The separator precedes every element but the first: ["a","b","c"] gives "a,b,c", and
			// an empty array gives "".
			if (i > 0){
				allStr += concatStr;
			}
			allStr += arrayToConcat.get(i).toString();
		}
		
		// Checked at processing time after joining, so a non-root path throws here for each object
		// whose array was found.
		if (!generatedPath.isFromRootPath()){
			throw new RuntimeException("prehandler:字符串数组连接 的生成路劲必须是根目录路劲，即$.开头的!");
		}
		
		// No element object is passed because the path is resolved from the root.
		JsonDocUtil.putData(generatedPath, null, allStr, object);
		
		return object;
	}

	@Override
	public void initialize() {
		
	}
}
