/*
 * Reduces an age text to its part before '岁', or returns "未提及" when the text holds no digit.
 */
package com.cylatec.data.DaX.post.handlers;

import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.path.Router;
import com.cylatec.data.DaX.post.PostAtomHandler;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

//年龄数字化 处理
public class PostAgeClear implements PostAtomHandler {

	@Override
	public Object handle(Object object, Router router) {
		String age = 	object.toString();
		Pattern pattern = Pattern.compile("\\d+");
        Matcher matcher = pattern.matcher(age);
        if(!matcher.find()){
        	return "未提及";
        }
        int index = age.indexOf('岁');
        // The index must be above zero, so "35岁" becomes "35" while a text starting with 岁 is
        // returned whole.
        if(index > 0){// 岁
        	age = age.substring(0, index);
        }
        
		return age;
	}

	@Override
	public void setParams(JSONObject params) {
		
	}

	@Override
	public boolean nullable() {
		return false;
	}

	
  
}
