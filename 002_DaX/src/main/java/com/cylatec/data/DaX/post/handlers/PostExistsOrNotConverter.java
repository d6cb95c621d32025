/*
 * Maps an existence record to 1 or 0: "是否存在" equal to "无" gives 0, any other value gives 1, and
 * input that is not a JSONObject gives null.
 */
package com.cylatec.data.DaX.post.handlers;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.path.Router;
import com.cylatec.data.DaX.post.PostAtomHandler;

public class PostExistsOrNotConverter implements PostAtomHandler {

	@Override
	public Object handle(Object object, Router router) {
		
		// Only the first element of a non-empty array is checked; an empty array stays an array
		// and falls through to null.
		if(object instanceof JSONArray){
			if(((JSONArray) object).size() >0){
				object = ((JSONArray) object).get(0);
			}
		}
		if(object instanceof JSONObject){
			JSONObject existsObj = (JSONObject) object;
			if(existsObj.getString("是否存在").equals("无")){
				return 0;
			}else{
				return 1;
			}
		}
		return null;
	}

	@Override
	public void setParams(JSONObject params) {
		
	}

	@Override
	public boolean nullable() {
		return false;
	}

	
  
}
