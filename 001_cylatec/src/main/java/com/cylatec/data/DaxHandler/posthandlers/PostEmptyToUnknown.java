/*
 * Maps null, the empty string and a lone "/" to "未提及"; every other value is returned exactly as it
 * came in.
 */
package com.cylatec.data.DaxHandler.posthandlers;

import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.path.Router;
import com.cylatec.data.DaX.post.PostAtomHandler;

public class PostEmptyToUnknown implements PostAtomHandler {

	@Override
	public void setParams(JSONObject params) {
		
	}

	@Override
	public Object handle(Object object, Router router) {
		if(object==null||object.equals("")||object.equals("/")) {
			return "未提及";
		}
		return object;
	}
	
	@Override
	public boolean nullable() {
		return true;
	}

}
