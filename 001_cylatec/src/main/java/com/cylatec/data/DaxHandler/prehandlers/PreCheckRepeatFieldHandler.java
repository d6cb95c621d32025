/*
 * Flags records whose check-field value repeats an earlier record's value and writes a "duplicate
 * of row N" message into the result column. The value can be joined with the value of the
 * uniteTitle field. A counter numbers every call, and a JSON map from each combined key to the
 * latest row that used it persists across calls, so records must arrive in row order to one
 * instance.
 */
package com.cylatec.data.DaxHandler.prehandlers;

import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.preprocess.AbsPreprocessHandler;
import com.cylatec.data.DaX.utils.Log;

/**
 * <p>	标识单词是否重复，如果重复则在新创建的列中标注，并记录
 */
public class PreCheckRepeatFieldHandler  extends AbsPreprocessHandler {

	private String mCheckColumnName;
	private String mSrcColumnName;
	private String mUniteTitle;
	private String mResultColumnName;
	private String mStatusColumnName;
	
	private JSONObject mJson;
	private int index = 0;

	@Override
	public void initialize() {

	}

	@Override
	public void setParams(JSONObject params) throws Exception {
		super.setParams(params);
		mResultColumnName = params.getString("resultColumnName");
		mCheckColumnName = params.getString("checkColumnName");
		mSrcColumnName = params.getString("srcData");
		mStatusColumnName = params.getString("statusColumnName");
		mUniteTitle = params.getString("uniteTitle");
		
		if(null==mCheckColumnName ||null==mResultColumnName || null==mSrcColumnName)
			throw new Exception("prehandlers参数srcData，resuleColumnName,checkColumnName不能为空");
		
		mJson = new JSONObject();
	}

	@Override
	public JSONObject preprocess(JSONObject object) {
		index++;
		if(object != null) {
			String word = object.getString(mCheckColumnName);
			
			if(word == null || "".equals(word)) return object;
			
			String inStr = new String(word);
			
			if(mUniteTitle != null) {
				String uniite = object.getString(mUniteTitle);
				
				if(uniite != null) {
					inStr = inStr + "_" + uniite;
				}
			}
			
			// getIntValue gives 0 for a missing key, and index is at least 1 here, so 0 means the
			// key is new. For example, "cat_n" at row 3 and again at row 7 writes "与第3行字段重复", and
			// the map then holds 7.
			int id = mJson.getIntValue(inStr);
			
			if(id != 0) {
				word = "与第" + id + "行字段重复";
				object.put(mResultColumnName, word);
				Log.i("发现重复:" + inStr);
			}
			mJson.put(inStr, index);
			
			String inword = object.getString(mSrcColumnName);
			
			if(mStatusColumnName != null) {
				// word holds the duplicate message when one was written and the checked value
				// otherwise, so the status flag marks records whose source value differs from it.
				if(inword != null && !inword.equals(word)) {
					object.put(mStatusColumnName, true);
				}
			}
		}
		
		return object;
	}

}
