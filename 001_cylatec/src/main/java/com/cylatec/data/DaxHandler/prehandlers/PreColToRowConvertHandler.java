/*
 * Flattens arrays of objects found at configured JSON paths into the top-level record, copying
 * each element's fields as strings. It then fills any dynamic heading columns of the writer that
 * are still missing with a default value. setParams must run first to parse the paths, and the
 * record is changed in place and returned.
 */
package com.cylatec.data.DaxHandler.prehandlers;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.dispatch.DataDispatcher;
import com.cylatec.data.DaX.path.JsonPath;
import com.cylatec.data.DaX.path.JsonPathParser;
import com.cylatec.data.DaX.preprocess.AbsPreprocessHandler;
import com.cylatec.data.DaX.writter.IDynamicHeading;

import java.util.Set;

/**
 * <p>
 * Description: 列到行数据转制的处理器
 */
public class PreColToRowConvertHandler extends AbsPreprocessHandler {

	private JsonPath[] arrayToConvertPath = null;
	private Object defaultValue = null;

	@Override
	public void initialize() {
	}

	@Override
	public void setParams(JSONObject params) throws Exception {
		if (!params.containsKey("array_paths")) {
			throw new RuntimeException("列到行数据转制必须提供参数array_paths!");
		}

		JSONArray array = params.getJSONArray("array_paths");
		arrayToConvertPath = new JsonPath[array.size()];
		for (int i = 0; i < array.size(); i++) {
			arrayToConvertPath[i] = JsonPathParser.parse(array.getString(i));
		}

		if (params.containsKey("default_value")) {
			defaultValue = params.get("default_value");
		}
	}

	@Override
	public JSONObject preprocess(JSONObject object) {
		if (arrayToConvertPath != null) {
			for (int i = 0; i < arrayToConvertPath.length; i++) {
				JsonPath path = arrayToConvertPath[i];

				// Elements and paths are merged in order, so a key that appears more than once
				// keeps its last value. For example, [{"a":1},{"a":2}] leaves "a" as "2".
				JSONArray dataArray = (JSONArray) DataDispatcher.getDataFromPaths(path.getSections(), object);
				if (dataArray != null) {
					for (int j = 0; j < dataArray.size(); j++) {
						JSONObject obj = dataArray.getJSONObject(j);
						Set<String> keys = obj.keySet();
						for (String key : keys) {
							object.put(key, obj.get(key).toString());
						}
					}
				}
			}
			
			// Headings from the dynamic offset onward that the record still lacks receive the
			// default, so every dynamic column gets a value. An offset of -1 turns this step off.
			if (defaultValue != null && getWriter() instanceof IDynamicHeading) {
				IDynamicHeading excelWritter = (IDynamicHeading) getWriter();
				String[] headings = excelWritter.getHeadings();
				int dynOffset = excelWritter.getDynamicHeadingOffset();
				if (headings != null && dynOffset != -1 && headings.length > dynOffset) {
					for (int i = dynOffset; i < headings.length; i++) {
						if (!object.containsKey(headings[i]))
							object.put(headings[i], defaultValue);
					}
				}
			}
		}
		return object;
	}

}
