/*
 * Normalises a gender value by searching its text for "男" and then "女", and returns "未提及" for null
 * or when neither character is found.
 */
package com.cylatec.data.DaxHandler.posthandlers;

import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.path.Router;
import com.cylatec.data.DaX.post.PostAtomHandler;

/**
 * 性别标准化. 
 * 
 *
 */
public class PostGenderStandardlizeHanlder implements PostAtomHandler {

	@Override
	public boolean nullable() {
		return true;
	}

	@Override
	public Object handle(Object object, Router router) {
		
		if (object == null)
			return "未提及";
		// "男" is checked first, so a text containing both characters yields "男".
		if (object.toString().indexOf("男") != -1)
			return "男";

		else if (object.toString().indexOf("女") != -1)
			return "女";

		return "未提及";
	}

	@Override
	public void setParams(JSONObject params) {
	}

}
