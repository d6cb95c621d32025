/*
 * Drops a record by returning null when any checked field is null or an empty string, and
 * otherwise returns the record unchanged. The fields to check come from the "checkTitles"
 * parameter; when it is missing or empty, every key in the record is checked.
 */
package com.cylatec.data.DaxHandler.prehandlers;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.preprocess.AbsPreprocessHandler;

import java.util.Iterator;

/**
 * <p> Description:      检查某些字段的值是否为空，任一为空则丢弃该条数据。
 */
public class PreCheckEmptyValueHandler extends AbsPreprocessHandler {
	
	private JSONArray mCheckTitles;

	@Override
	public void initialize() {
		
	}

	@Override
	public void setParams(JSONObject params) throws Exception {
		super.setParams(params);
		mCheckTitles = params.getJSONArray("checkTitles");
		// An empty list becomes null so that preprocess checks all keys instead of checking none.
		if (mCheckTitles != null)
			if (mCheckTitles.size() == 0)
				mCheckTitles = null;
	}

	@Override
	public JSONObject preprocess(JSONObject object) {
		if (object == null) return null;
		if (mCheckTitles == null) {
			Iterator<String> iter = object.keySet().iterator();
			while (iter.hasNext()) {
				String key = iter.next();
				Object value = object.get(key);
				if (value == null) return null;
				else if ("".equals(value)) return null;
			}
		} else {
			for (int i = 0; i < mCheckTitles.size(); i++) {
				Object value = object.get(mCheckTitles.getString(i));
				if (value == null) return null;
				else if ("".equals(value)) return null;
			}
		}
		return object;
	}

}
