/*
 * Keeps a record only when, for every parameter key, the record's value under that key equals one
 * of the strings listed for it. Records that fail are written to the log writer, when one exists,
 * and then dropped.
 */
package com.cylatec.data.DaxHandler.prehandlers;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.preprocess.AbsPreprocessHandler;

import java.util.Iterator;

public class PreFilterDataHandler extends AbsPreprocessHandler {

	private JSONObject mFilter;
	
	@Override
	public void setParams(JSONObject params) throws Exception {
		super.setParams(params);
		// The whole parameter object serves as the filter, so each key must map to an array of
		// allowed values. Example: {"sex":["M","F"]} keeps a record with sex M, and drops a record
		// with sex X or with no sex field.
		mFilter = params;
		if(mFilter==null||mFilter.isEmpty()) {
			throw new Exception("参数‘filter’不能为空");
		}
	}

	@Override
	public void initialize() {
	}

	@Override
	public JSONObject preprocess(JSONObject object) {
		if(object==null||object.isEmpty()) {
			// Null or empty records are passed on without being checked.
			return object;
		}
		boolean isFilter = true;
		Iterator<String> keys = mFilter.keySet().iterator();
		while(keys.hasNext()) {
			boolean isMatched = false;
			String key = keys.next();
			String target = object.getString(key);
			JSONArray filters = mFilter.getJSONArray(key);
			if(target!=null&&filters!=null&&!filters.isEmpty()) {
				for(int i = 0;i<filters.size();i++) {
					if(target.equals(filters.getString(i))) {
						isMatched = true;
						break;
					}
				}
			}
			if(!isMatched) {
				isFilter = false;
				break;
			}
		}
		if(isFilter) {
			return object;
		}
		if(null != getLogDsWritter()) {
			getLogDsWritter().writeAtomData(null, object);
		}
		return null;
	}

}
