/*
 * Combines the string values of several fields into one string and writes it at a generated path,
 * once for each targeted JSON object. setParams parses data_path, generated_path, consymbol and
 * combine_fields, and rejects a generated path that is missing, is the root or has conditions.
 * preprocess picks the targets, which are either the whole input or the object or array found at
 * dataPath. For each target it joins the non-null field values with the separator and stores the
 * result through JsonDocUtil.putData. If setParams has not supplied a generated path and fields,
 * preprocess only logs a warning and returns the input unchanged.
 */
package com.cylatec.data.DaX.preprocess.handlers;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.dispatch.DataDispatcher;
import com.cylatec.data.DaX.path.JsonDocUtil;
import com.cylatec.data.DaX.path.JsonPath;
import com.cylatec.data.DaX.path.JsonPathParser;
import com.cylatec.data.DaX.path.PathSection;
import com.cylatec.data.DaX.preprocess.AbsPreprocessHandler;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * @description 用于预处理时合并多个字段的字符串值
 */
public class PreCombineStringHandler extends AbsPreprocessHandler {
	private Logger logger = Logger.getLogger(PreCombineStringHandler.class.getSimpleName());
	
	/**
	 * Selects the objects to combine within; null or a root path means the input object itself.
	 */
	private JsonPath dataPath = null;
	private JsonPath[] subDataPaths = null;
	private JsonPath generatedPath = null;
	/**
	 * Placed between values; an empty separator joins them directly.
	 */
	private String consymbol = "";
	
	@Override
	public void setParams(JSONObject params) throws Exception {
		super.setParams(params);
		
		try {
			if (params.containsKey("data_path"))
				dataPath = JsonPathParser.parse(params.getString("data_path"));
			if (params.containsKey("generated_path")){
				generatedPath = JsonPathParser.parse(params.getString("generated_path"));
				for (int i = 0; i < generatedPath.getSections().size(); i++)
				{
					PathSection s = generatedPath.getSections().get(i);
					// The generated path is used for writing, so a condition on any of its
					// sections is rejected.
					if (s.haveConditions())
					{
						throw new RuntimeException("合并字段的生成路径不能要筛选条件: "+generatedPath.toString());
					}
				}
			}
			if (params.containsKey("consymbol"))
				consymbol = params.get("consymbol").toString();
			if (params.containsKey("combine_fields")){
				JSONArray fields = params.getJSONArray("combine_fields");
				ArrayList<JsonPath> paths = new ArrayList<JsonPath>();
				for (int i = 0; i < fields.size(); i++){
					// Null or empty entries are skipped, so ["a","","b"] yields two paths.
					if (fields.getString(i) != null && !fields.getString(i).isEmpty()){
						paths.add(JsonPathParser.parse(fields.getString(i)));
					}
				}
				subDataPaths = new JsonPath[paths.size()];
				paths.toArray(subDataPaths);
			}
			
			// Once either a data path or fields are configured, a non-root generated path is
			// required.
			if ((dataPath != null || subDataPaths != null)) {
				if (generatedPath == null || generatedPath.isCurrentRootPath())
				{
					throw new RuntimeException("生成路径(generatedPath)不能为空!");
				}
			}
		} catch (Exception e) {
			// Parse and validation failures both surface as an unchecked exception.
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public JSONObject preprocess(JSONObject object) {
		if (generatedPath == null || subDataPaths == null)
		{
			logger.log(Level.WARNING, "配置信息不全，不处理数据");
			return object;
		}
		
		JSONArray array = null;
		// A single object is wrapped in a one-element array so the loop below handles both cases
		// alike.
		if (dataPath == null || dataPath.isCurrentRootPath()){
			array = new JSONArray();
			array.add(object);
		}
		else{
			Object obj = DataDispatcher.getDataFromPaths(dataPath.getSections(), object);
			if (obj != null){
				if (obj instanceof JSONObject){
					array = new JSONArray();
					array.add(obj);
				}
				else if (obj instanceof JSONArray){
					array = (JSONArray)obj;
				}
			}
		}
		if (array != null){
			for (int i = 0; i < array.size(); i++){
				JSONObject ele = array.getJSONObject(i);
				// Null elements are skipped and receive no combined value.
				if (ele != null){
					String combineResult = "";
					for (int j = 0; j < subDataPaths.length; j++){
						Object data = DataDispatcher.getDataFromPaths(subDataPaths[j].getSections(), ele);
						if (data != null){
							// The separator is added only after something has been appended:
							// values "A", missing, "B" with "-" give "A-B", with no leading or
							// doubled separator.
							if (!combineResult.isEmpty() && !consymbol.isEmpty()){
								combineResult += consymbol;
							}
							combineResult += data.toString();
						}
					}
					// Stored even when every field was missing, in which case the value is the
					// empty string.
					JsonDocUtil.putData(generatedPath, ele, combineResult, object);
				}
			}
		}
		return object;
	}

	@Override
	public void initialize() {
	}
}
