/*
 * Flags a value that is 不详, equals an entry of equalWords, or contains an entry of includeWords.
 * setParams requires at least one of the two arrays to be non-empty. getStatus tries exact matches
 * first and looks for substrings only when no exact match was found.
 */
package com.cylatec.data.DaxHandler.prehandlers.check;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * 特定异常值检测(部分内容不详检测)
 * 1.配置参数
 * -----------------
 * DataServer:{
 * 	...
 *  type: 此处必须为“specValueAbnormal”参数
 *  ...
 * 	equalWords: []
 *  includeWords: []
 * }
 * -----------------
 * title: 检验项所在的位置
 * equalWords：完全匹配数组，内容由数字和字符串组成
 * inludeWords：非完全匹配数组，内容由数字和字符串组成
 * 2.返回数据样例
 * -----------------
 * "data": {
 * 		"species": "85"
 * 	}
 * ----------------
 * 此时species值等于数组equalWords内元素，或者包含inludeWords数组任一元素，
 * 经过此算法后返回数据格式如下
 * -----------------
 * "data": {
 * 		"species": "85",
 * 		"species_analyze": 1
 * }
 * ----------------
 *
 */
public class PreCheckSpecValueAbnormalHandler extends PreAbsCheckHandler{
	private JSONArray mEqualWords;
	private JSONArray mIncludeWords;
	@Override
	public void setParams(JSONObject obj) throws Exception {
		super.setParams(obj);
		mEqualWords = obj.getJSONArray("equalWords");
		mIncludeWords = obj.getJSONArray("includeWords");
		if((mEqualWords==null || mEqualWords.size()==0) 
				&& (mIncludeWords==null || mIncludeWords.size()==0)) {
			throw new Exception("参数'equalWords'和'includeWords'不能为空");
		}
	}
	@Override
	protected int getStatus(String data,JSONObject patient) {
		boolean ok = false;
		if(isNoSay(data)) {
			return TYPEA;
		}
		// 如果和关键词相等
		if(mEqualWords!=null) {
			for(int i=0;i<mEqualWords.size();i++) {
				// Entries are read as strings, so a numeric entry 85 matches the text "85".
				if(data.equals(mEqualWords.getString(i))){
					ok = true;
					break;
				}
			}	
		}


		
		// 如果包含关键词
		if(mIncludeWords!=null && !ok) {
			for(int i=0;i<mIncludeWords.size();i++) {
				// With includeWords ["未知"], "性别未知" matches here.
				if(data.indexOf(mIncludeWords.getString(i)) > -1) {
					ok = true;
					break;
				}
			}
		}
		
		// The sense is reversed from a pass test: any match gives TYPEA.
		return(ok)?TYPEA:TYPEN;
	}
	

}
