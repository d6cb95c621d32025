/*
 * Returns the text between a configured start marker and the next end marker after it. When either
 * marker is missing from the text, it returns the input unchanged, or null if only marked text
 * should be output.
 */
package com.cylatec.data.DaX.post.handlers;

import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.path.Router;
import com.cylatec.data.DaX.post.PostAtomHandler;

public class PostSubStringHandler implements PostAtomHandler {

	private boolean returnOnlySubStr = false;
	private String strFrom = null;
	private String strTo = "";
	
	@Override
	public void setParams(JSONObject params) {
		this.strFrom = params.getString("起始标志");
		this.strTo = params.getString("结束标志");
		// Blank markers become null, which turns extraction off in handle, so a non-String input
		// or unset markers always get the default result.
		if(strFrom != null && strFrom.trim().isEmpty()) {
			strFrom = null;
		}
		if(strTo != null && strTo.trim().isEmpty()) {
			strTo = null;
		}
		// A missing flag reads as false, so by default unmatched input passes through unchanged.
		this.returnOnlySubStr = params.getBooleanValue("仅输出有起始标志的");
	}
	
	@Override
	public Object handle(Object object, Router router) {
		Object result = returnOnlySubStr ? null: object;//未截取到时的默认结果
		if(strFrom != null &&strTo != null && object instanceof String) {
			
			String text = (String) object;
			
			int firstIndex = text.indexOf(strFrom);
			
			int secondIndex = 1;
			if(firstIndex != -1) {
				secondIndex = text.indexOf(strTo, firstIndex + strFrom.length());
			}
			
			if(firstIndex !=-1 && secondIndex != -1) {
				// Example: markers "[" and "]" on "a[bc]d" give firstIndex 1 and secondIndex 4, so
				// the result is "bc"; the end search starts after the start marker.
				result =  text.substring(firstIndex+strFrom.length(), secondIndex);
			}
			
		}	
		
		return result;
	}

	@Override
	public boolean nullable() {
		return false;
	}

}
