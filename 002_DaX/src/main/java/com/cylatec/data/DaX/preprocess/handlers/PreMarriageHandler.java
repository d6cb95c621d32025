/*
 * Adds a marital status entry to the basic-information array at dataPath, which defaults to
 * msdata.基本信息 when no data_path is configured. It first looks in that array for the first entry
 * that has a recognised title and non-empty content. Failing that, it takes the 婚否 value from the
 * first element of 婚育史. If either source gives a value, an entry carrying that value and its
 * context is appended, and the array is created at dataPath if it was absent. setParams or
 * initialize must set dataPath before preprocess runs.
 */
package com.cylatec.data.DaX.preprocess.handlers;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.dispatch.DataDispatcher;
import com.cylatec.data.DaX.path.JsonDocUtil;
import com.cylatec.data.DaX.path.JsonPath;
import com.cylatec.data.DaX.path.JsonPathParser;
import com.cylatec.data.DaX.preprocess.AbsPreprocessHandler;

import java.util.ArrayList;

/**
 * @description 预处理补充婚姻状况：从基本信息或婚育史中提取婚否，追加到基本信息中
 */
public class PreMarriageHandler extends AbsPreprocessHandler {
	private JsonPath dataPath = null;
	
	/**
	 * Titles accepted as marital status; matching is exact, case-sensitive string equality.
	 */
	private static final ArrayList<String> marriageTitles = new ArrayList<String>();
	static{
		String[] titles = new String[]{
				"婚配", "婚姻marital Status", "婚姻Marital Status", "婚姻", "婚否", "婚姻状况"
		};
		for (int i = 0; i < titles.length; i++){
			marriageTitles.add(titles[i]);
		}
	}
	
	@Override
	public void setParams(JSONObject params) throws Exception {
		super.setParams(params);
		
		try {
			if (params.containsKey("data_path"))
				dataPath = JsonPathParser.parse(params.getString("data_path"));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public JSONObject preprocess(JSONObject object) {
		String marriage = "";
		String context = "";
		// The cast expects the value at dataPath to be an array or null.
		JSONArray basicInfo = (JSONArray)DataDispatcher.getDataFromPaths(dataPath.getSections(), object);
		for (int i = 0; basicInfo != null && i < basicInfo.size(); i++){
			JSONObject mar = basicInfo.getJSONObject(i);
			// An entry with a matching title but blank content is passed over, so a later entry
			// can still supply the value; the first non-empty match wins.
			if (marriageTitles.contains(mar.getString("基本信息"))){
				String content = mar.getString("基本信息内容");
				if (content != null && !content.isEmpty())
				{
					marriage = content;
					context = mar.getString("上下文");
					break;
				}
			}
		}
		if (marriage.isEmpty())
		{
			//基本信息里没有婚否时从婚育史里取
			JSONArray hunyu = object.getJSONArray("婚育史");
			// Only the first element of the history array is consulted.
			if (hunyu != null && hunyu.size() > 0){
				JSONObject mJsonObject = hunyu.getJSONObject(0);
				String hunyustr = mJsonObject.getString("婚否");
				if (hunyustr != null && !hunyustr.isEmpty()){
					marriage = hunyustr;
					context = mJsonObject.getString("上下文");
				}
			}
		}
		
		if (!marriage.isEmpty()){
			JSONObject newObj = new JSONObject();
			// The new entry uses the same keys as the existing entries, so later steps read it
			// like any other basic-information item.
			newObj.put("段落标题", "预处理得到的婚否");
			newObj.put("基本信息", "预处理得到的婚否");
			newObj.put("基本信息内容", marriage);
			newObj.put("上下文", context);
			if (basicInfo == null){
				//没有基本信息时新建
				basicInfo = new JSONArray();
				// An absent list is created and placed at dataPath before the entry is added.
				JsonDocUtil.putData(dataPath, null, basicInfo, object);
			}
			basicInfo.add(newObj);
		}
		
		return object;
	}

	@Override
	public void initialize() {
		// Falls back to the default path only when no data_path was configured.
		if (dataPath == null){
			try {
				dataPath = JsonPathParser.parse("msdata.基本信息");
			} catch (Exception e) {
				throw new RuntimeException(e);
			} 
		}
	}
}
