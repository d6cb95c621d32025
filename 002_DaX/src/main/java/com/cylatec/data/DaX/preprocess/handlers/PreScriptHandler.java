/*
 * Runs a configured JavaScript function on each object, passing the object along with the
 * connections of the inherited reader and writer. The script text comes from the "function"
 * parameter, or is read from a file under ./script/ when that parameter is absent. With neither,
 * the object passes through untouched.
 */
package com.cylatec.data.DaX.preprocess.handlers;

import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.preprocess.AbsPreprocessHandler;
import com.cylatec.data.DaX.utils.script.JSScriptEngine;

import java.io.File;

import org.apache.commons.io.FileUtils;

/**
 * @description 预处理：调用JS脚本处理数据
 */
public class PreScriptHandler extends AbsPreprocessHandler {
	
	String function = null;
	
	@Override
	public void setParams(JSONObject params) throws Exception {
		super.setParams(params);
		
		// Inline text takes precedence; the file path is resolved relative to the working
		// directory.
		function = params.getString("function");
		if (function == null){
			String fileName = params.getString("file");
			if (fileName != null){
				File file = new File("./script/"+fileName);
				function = FileUtils.readFileToString(file);
			}
		}
	}
	
	@Override
	public void initialize() {
		
	}
	
	@Override
	public JSONObject preprocess(JSONObject object) {
		Object rcollection = reader.getConnection();
		Object wcollection = writer.getConnection();
		
		if (function != null){
			// The call's return value is ignored; any effect comes from the script acting on the
			// passed object or connections.
			JSScriptEngine.getInstance().callFunction(function, object, rcollection, wcollection);
		}
		
		return object;
	}
}
