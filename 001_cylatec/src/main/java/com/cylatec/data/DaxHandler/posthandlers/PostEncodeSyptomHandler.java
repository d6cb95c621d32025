/*
 * Looks up a symptom code for a word and returns it. When the input is a JSONObject, it also
 * stores the lookup's "uncode" text into that object at $.uncode. The word is the value itself if
 * it is a String, or is read from the configured target path.
 */
package com.cylatec.data.DaxHandler.posthandlers;

import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.dispatch.DataDispatcher;
import com.cylatec.data.DaX.path.JsonDocUtil;
import com.cylatec.data.DaX.path.JsonPath;
import com.cylatec.data.DaX.path.JsonPathParser;
import com.cylatec.data.DaX.path.Router;
import com.cylatec.data.DaX.post.PostAtomHandler;
import com.cylatec.data.DaxHandler.libs.scode.SCode;

/**
 * 症状编码
 */
public class PostEncodeSyptomHandler implements PostAtomHandler{
	
	private JsonPath mUncodePath;
	
	private JsonPath mTarget;

	private SCode mSCode;

	@Override
	public void setParams(JSONObject params) {
		try {
			mTarget = JsonPathParser.parse(params.getString("target"));
			// The output location is fixed at $.uncode rather than taken from params.
			mUncodePath = JsonPathParser.parse("$.uncode");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public Object handle(Object object, Router router) {
		if(mSCode==null) {
			try {
				mSCode = new SCode(SCode.TYPE_ZZ);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		JSONObject obj = null;
		String word = null;
		if(object instanceof String) {
			word = (String) object;
		}else if(object instanceof JSONObject){
			if(mTarget!=null) {
				obj = (JSONObject) object;
				word = (String) DataDispatcher.getDataFromPaths(mTarget.getSections(), object);
			}
		}
		if(word==null){
			// Input without a readable word, including a JSONObject whose target path failed to
			// parse, passes through untouched.
			return object;
		}
		try {
			String code="";
			JSONObject json = mSCode.getCode(word);
			if(json!=null) {
				code = json.getString("code");
				if(obj!=null) {
					String uncode = json.getString("uncode");
					JsonDocUtil.putData(mUncodePath, null, uncode, obj);
				}
			}
			// Stays the empty string when the lookup finds nothing.
			return code;
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(),e);
		}
	}

	@Override
	public boolean nullable() {
		//如果该字段文本为空，那么目标字段为空
		return false;
	}
	
}
