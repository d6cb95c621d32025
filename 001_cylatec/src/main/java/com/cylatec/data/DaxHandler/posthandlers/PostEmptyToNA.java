/*
 * Replaces a null or empty-string value with "NA"; any other value, including text of only spaces,
 * is returned unchanged.
 */
package com.cylatec.data.DaxHandler.posthandlers;

import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.path.Router;
import com.cylatec.data.DaX.post.PostAtomHandler;

public class PostEmptyToNA implements PostAtomHandler {

	@Override
	public void setParams(JSONObject params) {
		
	}

	@Override
	public Object handle(Object object, Router router) {
		if(object==null||object.equals("")) {
			return "NA";
		}
		return object;
	}
	
	@Override
	public boolean nullable() {
		return true;
	}

}
