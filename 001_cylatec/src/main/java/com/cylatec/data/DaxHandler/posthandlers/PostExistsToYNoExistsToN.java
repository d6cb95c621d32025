/*
 * Maps a value to a flag: null or the empty string gives "N", and any other value gives "Y". It
 * takes no parameters and accepts null input.
 */
package com.cylatec.data.DaxHandler.posthandlers;

import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.path.Router;
import com.cylatec.data.DaX.post.PostAtomHandler;

public class PostExistsToYNoExistsToN implements PostAtomHandler{

	@Override
	public Object handle(Object object, Router router) {
		// Only a String "" equals ""; an empty non-string value still yields "Y".
		if(object==null ||object.equals("") ){
			return "N";
		}else {
			return "Y";
		}
		
	}

	@Override
	public void setParams(JSONObject params) {
		
	}

	@Override
	public boolean nullable() {
		return true;
	}

}
