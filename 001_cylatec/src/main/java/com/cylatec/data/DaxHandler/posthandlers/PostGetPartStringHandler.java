/*
 * Returns part of a value's text, from start_pos up to end_pos, with both positions limited to the
 * string length. Without end_pos the part runs to the end of the text, and null passes through
 * unchanged.
 */
package com.cylatec.data.DaxHandler.posthandlers;

import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.path.Router;
import com.cylatec.data.DaX.post.PostAtomHandler;

/**
 * <p>
 * 取出字符串中某一部分
 * </p>
 */
public class PostGetPartStringHandler implements PostAtomHandler{
	private int startPos = 0;
	private int endPos = -1;
	@Override
	public boolean nullable() {
		return true;
	}

	@Override
	public Object handle(Object object, Router router) {
		if (object != null) {
			String string = object.toString();
			// Clamping keeps short strings in range: start 3 and end 8 on "abcde" give "de", and a
			// start beyond the length gives "".
			int startPosUse = Math.min(startPos, string.length());
			// -1 stands for "no end_pos given".
			if (endPos != -1) {
				int endPosUse = Math.min(endPos, string.length());
				return string.substring(startPosUse, endPosUse);
			} else {
				return string.substring(startPosUse);
			}
		}
		
		return object;
	}

	@Override
	public void setParams(JSONObject params) {
		if (params.containsKey("start_pos")) {
			startPos = params.getIntValue("start_pos");
		}
		
		if (params.containsKey("end_pos")) {
			endPos = params.getIntValue("end_pos");
		}
	}

}
