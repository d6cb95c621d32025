/*
 * Turns any value into a presence flag: "0" for null or blank text, "1" for anything else.
 */
package com.cylatec.data.DaxHandler.posthandlers;

import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.path.Router;
import com.cylatec.data.DaX.post.PostAtomHandler;

public class PostExistsTo1NoExistsTo0 implements PostAtomHandler {

	@Override
	public void setParams(JSONObject params) {
		
	}

	@Override
	public Object handle(Object object, Router router) {
		if(object instanceof String) {
			// Trimming first makes text of only whitespace, such as "  ", count as absent.
			object = object.toString().trim();
		}
		if( object==null || object.equals("") ) {
			return "0";
		}
		return "1";
	}
	
	@Override
	public boolean nullable() {
		return true;
	}

}
