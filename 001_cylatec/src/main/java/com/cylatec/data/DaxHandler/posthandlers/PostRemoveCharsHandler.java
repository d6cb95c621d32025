/*
 * Deletes every occurrence of the configured characters from a string value. setParams must first
 * receive "要删除的字符", and each character of that string joins the removal set. Before then, and for
 * non-string values, handle returns its input unchanged.
 */
package com.cylatec.data.DaxHandler.posthandlers;

import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.path.Router;
import com.cylatec.data.DaX.post.PostAtomHandler;

/**
 * 去除字符串中指定的字符. 
 * 
 *
 */
public class PostRemoveCharsHandler implements PostAtomHandler {
	private char[] chars = null;

	@Override
	public Object handle(Object object, Router router) {
		if (chars == null) {
			return object;
		}
		
		if (object instanceof String) {
			String text = (String) object;
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < text.length(); i++) {
				boolean isToRemove = false;
				char charInText = text.charAt(i);
				// Scans the whole set for each character, so removing "-" and " " turns "12 - 34"
				// into "1234". Duplicate characters in the set do no harm.
				for (int j = 0; j < chars.length; j++) {
					if (chars[j] == charInText) {
						isToRemove = true;
						break;
					}
				}
				
				if (!isToRemove) {
					sb.append(charInText);
				}
			}
			
			return sb.toString();
		}
		
		return object;
	}

	@Override
	public void setParams(JSONObject params) {
		// A missing parameter aborts configuration with a RuntimeException, while an empty string
		// gives an empty set that removes nothing.
		String charsToRemove = params.getString("要删除的字符");
		if (charsToRemove == null) {
			throw new RuntimeException("必须有参数:\"要删除的字符\"");
		}
		
		chars = charsToRemove.toCharArray();
	}

	@Override
	public boolean nullable() {
		return false;
	}

}
