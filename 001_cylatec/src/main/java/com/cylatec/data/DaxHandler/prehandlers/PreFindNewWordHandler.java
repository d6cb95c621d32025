/*
 * Scans a record's "msdata.原文位置" word list with a FindWord built from the rule file given by the
 * "rulePath" parameter. Each word it reports is tagged with the record, patient and hospital ids
 * and sent to the log writer. The method returns null on every path, so its only output is what
 * reaches the log writer.
 */
package com.cylatec.data.DaxHandler.prehandlers;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.preprocess.AbsPreprocessHandler;
import com.cylatec.data.DaxHandler.findWord.FindWord;
import com.cylatec.data.DaxHandler.tools.HQTools;

import java.util.ArrayList;

public class PreFindNewWordHandler extends AbsPreprocessHandler {
	private FindWord mFindWord;
	@Override
	public void initialize() {
	}
	@Override
	public void setParams(JSONObject params) throws Exception {
		super.setParams(params);
		String rulePath = params.getString("rulePath");
		// setParams must run before preprocess, because the FindWord it builds is the only one
		// preprocess uses.
		if(HQTools.isEmpty(rulePath)){
			throw new Exception("参数'rulePath'不能为空。");
		}
		mFindWord = new FindWord(rulePath);
	}
	@Override
	public JSONObject preprocess(JSONObject object) {
		if(HQTools.isJsonObjectEmpty(object)){
			return null;
		}
		
		String rid = object.getString("recordid");
		// A record without an id is skipped; a missing patient id or hospital is written as an
		// empty string instead.
		if(HQTools.isEmpty(rid)){
			return null;
		}
		String pid = object.getString("patientid");
		if(HQTools.isEmpty(pid)){
			pid = "";
		}
		String hospital = object.getString("hospital");
		if(HQTools.isEmpty(hospital)){
			hospital = "";
		}
		
		JSONObject msdata = object.getJSONObject("msdata");
		if(HQTools.isJsonObjectEmpty(msdata)){
			return null;
		}
		
		JSONArray words = msdata.getJSONArray("原文位置");
		if(HQTools.isJsonArrayEmpty(words)){
			return null;
		}
		
		ArrayList<JSONObject> list = mFindWord.findNewWords(words);
		// Results are written only when a log writer is set, and each result is closed as its own
		// document by onOneDocTransComplete.
		if(list != null && logDsWritter != null){
			for(int i = 0; i < list.size(); i ++){
				JSONObject json = list.get(i);
				json.put("RID", rid);
				json.put("PID", pid);
				json.put("中心", hospital);
				json.put("原词性", json.getString("nature"));
				logDsWritter.writeAtomData(null, json);
				logDsWritter.onOneDocTransComplete(null, null);
			}
		}
		
		return null;
	}
}
