/*
 * Replaces a value with its entry in a lookup table. It is left unchanged when no table is set,
 * when there is no entry, or when the entry is null.
 */
package com.cylatec.data.DaxHandler.posthandlers;

import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.path.Router;
import com.cylatec.data.DaX.post.PostAtomHandler;

public class PostMappingToStandardHndler implements PostAtomHandler {
	private JSONObject mapping = null;
	
	
	@Override
	public Object handle(Object object, Router router) {
		if (mapping != null) {
			Object mappedObj = mapping.get(object);
			if (mappedObj != null) {
				return mappedObj;
			}
		}
		return object;
	}

	@Override
	public void setParams(JSONObject params) {
		// The whole params object becomes the table, so every key in it can match an input value.
		mapping = params;
	}

	@Override
	public boolean nullable() {
		return true;
	}

}
