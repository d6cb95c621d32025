/*
 * Extracts the text between the second and third '/' of a string: "a/b/c/d" gives "c". Null gives
 * "". A non-string value, or a string whose segment is empty, is returned unchanged.
 */
package com.cylatec.data.DaxHandler.posthandlers;

import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.path.Router;
import com.cylatec.data.DaX.post.PostAtomHandler;

/**
 * <p>
 * 该函数用于取出科室中,名字是xxxxx/xxx/xxx/xxxx
 * 在第二个/之后到第三个/之间的文本
 * </p>
 */
public class PostGetNameFromGroupName implements PostAtomHandler {

	@Override
	public boolean nullable() {
		return false;
	}

	@Override
	public Object handle(Object object, Router router) {
		if (object == null) {
			return "";
		}
		
		if (object instanceof String) {
			String fullgn = object.toString();
			int splashCnt = 0;
			StringBuffer sBuffer = new StringBuffer();
			for (int i = 0; i < fullgn.length(); i++) {
				char c = fullgn.charAt(i);
				int precnt = splashCnt;
				if (c == '/') {
					splashCnt++;
				}
				// Requiring the count to be 2 both before and after the character excludes the
				// second '/' and the third '/'. When there is no third '/', everything after the
				// second one is taken.
				if (splashCnt == 2 && precnt == 2) {
					sBuffer.append(c);
				}
			}
			
			
			if (sBuffer.length() > 0) {
				return sBuffer.toString();
			}
		}
		
		return object;
	}

	@Override
	public void setParams(JSONObject params) {
		
	}

}
