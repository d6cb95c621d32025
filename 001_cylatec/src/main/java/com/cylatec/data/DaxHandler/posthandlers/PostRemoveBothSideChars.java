/*
 * Post handler that strips, from both ends of a String value, every character listed in the
 * required parameter "要删除的字符". Values that are not strings pass through unchanged, and so does
 * every value when setParams has not run.
 */
package com.cylatec.data.DaxHandler.posthandlers;

import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.path.Router;
import com.cylatec.data.DaX.post.PostAtomHandler;

/**
 * 删除字符串两端的指定字符.
 * 
 *
 */
public class PostRemoveBothSideChars implements PostAtomHandler {
	private String chars = null;

	@Override
	public Object handle(Object object, Router router) {
		if (chars == null) {
			return object;
		}
		
		if (object instanceof String) {
			String text = (String) object;
			int start = 0;
			int end = text.length();
			// Each character of chars counts on its own, not as a substring: with chars "（）" the
			// text "（（abc）" becomes "abc". The second loop stops at start, so a text made only of
			// listed characters gives "".
			while (start < end && chars.indexOf(text.charAt(start)) >= 0) {
				start++;
			}
			while (end > start && chars.indexOf(text.charAt(end - 1)) >= 0) {
				end--;
			}
			
			return text.substring(start, end);
		}
		
		return object;
	}

	@Override
	public void setParams(JSONObject params) {
		String charsToRemove = params.getString("要删除的字符");
		if (charsToRemove == null) {
			throw new RuntimeException("必须有参数:\"要删除的字符\"");
		}
		
		chars = charsToRemove;
	}

	@Override
	public boolean nullable() {
		return false;
	}

}
