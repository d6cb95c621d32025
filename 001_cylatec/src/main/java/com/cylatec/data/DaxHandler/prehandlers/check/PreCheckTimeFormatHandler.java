/*
 * Finds records whose configured date fields fail to parse with a single SimpleDateFormat.
 * setParams takes a "titles" array or a lone "title", plus a "format" that defaults to yyyy-MM-dd
 * HH:mm:ss. preprocess resolves each title as a JSON path in the record. It returns the record if
 * any non-不详 value fails to parse, and null when all values pass or the record is null or empty.
 */
package com.cylatec.data.DaxHandler.prehandlers.check;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.dispatch.DataDispatcher;
import com.cylatec.data.DaX.path.JsonPath;
import com.cylatec.data.DaX.path.JsonPathParser;
import com.cylatec.data.DaX.preprocess.AbsPreprocessHandler;
import com.cylatec.data.DaxHandler.tools.HQTools;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class PreCheckTimeFormatHandler extends AbsPreprocessHandler{

	private SimpleDateFormat mSDF;
	private JSONArray mCheckTitles;
	
	@Override
	public void initialize() {
	}

	/**
	 * 参数设置函数 <br>
	 *
	 * @param params 参数千万通问的Json值 不能为空
	 * @exception 为Null或者不包含对应键值的时候爆出参数异常
	 */
	@Override
	public void setParams(JSONObject params) throws Exception {
		super.setParams(params);

		mCheckTitles = params.getJSONArray("titles");
		if(mCheckTitles==null){
			String title = params.getString("title");
			if(!HQTools.isEmpty(title)) {
				// Wrapping a lone title in an array lets preprocess always loop over an array.
				mCheckTitles = new JSONArray();
				mCheckTitles.add(title);
			}
		}
		if(mCheckTitles==null || mCheckTitles.size()==0) {
			throw new Exception("参数‘title’或‘titles’不能为空");
		}
		
		mSDF = new SimpleDateFormat();
		String format = params.getString("format");
		if(format==null){
			format = "yyyy-MM-dd HH:mm:ss";
		}
		mSDF.applyPattern(format);
	}
	

	@Override
	public JSONObject preprocess(JSONObject obj) {
		JSONObject json = null;
		boolean ok = true;
		if(obj!=null && !obj.isEmpty()){
			for(int i=0;i<mCheckTitles.size();i++){
				String title = mCheckTitles.getString(i);
				JsonPath path=null;
				try {
					path=JsonPathParser.parse(title);
				}catch (Exception e) {
					// A path that cannot be parsed is printed and that title is skipped without
					// flagging the record.
					System.out.println("路径转换异常:"+title);
				}
				if(path!=null){
					String data = (String) DataDispatcher.getDataFromPaths(path.getSections(),obj);
					// 值为不详时不做格式检查
					if( HQTools.isNoSay(data)){
						continue;
					}else{
						try {
							// parse(String) may stop before the end of the text, so trailing
							// characters after a full match do not fail. "2020/01/01" fails
							// against the default pattern.
							mSDF.parse(data);
						} catch (ParseException e) {
							json = obj;
							ok = false;
						}
					}
				}
			}
		}
		return (ok)?null:json;
	}

}
