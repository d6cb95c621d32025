/*
 * Cuts a text to the span from the first to the last ★, plus one character on each side, and
 * leaves it unchanged when it holds fewer than two ★.
 */
package com.cylatec.data.DaX.post.handlers;

import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.path.Router;
import com.cylatec.data.DaX.post.PostAtomHandler;

//上下文仅保留关键词（与其他关键词）前后2个字符
public class PostKeep2CharExtOnly implements PostAtomHandler {

	@Override
	public Object handle(Object object, Router router) {
		String context = object.toString();
		//★ 可能有1个或2个
		int first = context.indexOf('★');
		int last = context.lastIndexOf('★');
		if(first != last && first >= 0 && last >= 0){
			// Example: "abc★de★fgh" has first 3 and last 6, so start 2 and end 8 give "c★de★f";
			// both ends are clamped to the bounds of the text.
			int start = first-1;
			int end = last+2;
			start = start < 0 ? 0 :start;
			end = end > context.length() ? context.length() : end;
			return context.substring(start, end);//前后保留2个字符
		}else{
			return context;
		}
	
	}

	@Override
	public void setParams(JSONObject params) {
		
	}

	@Override
	public boolean nullable() {
		return false;
	}

}
