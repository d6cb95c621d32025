/*
 * Classifies each row by how many distinct values its patient key had across the preloaded
 * "checkFile" rows, counted separately for the first two configured titles. setParams must run
 * first, because it fills mUnique and mTitles. The first getCheckResult call then builds
 * mJsonData, which maps each unique value to title → distinct accepted words, and later calls
 * reuse it. For the "性别" title a word counts only if it is in the gender set. Other titles count
 * any word that isNoSay does not reject.
 */
package com.cylatec.data.DaxHandler.prehandlers.check.gender;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.preprocess.PreloadedData;

public class PreCheckMoreRowHandler extends PreAbsCheckGenderHandler {
	private String mUnique;
	private JSONArray mTitles;
	private JSONObject mJsonData;
	@Override
	public void setParams(JSONObject params) throws Exception {
		// Any supplied "title" is overwritten with an empty string before the parent reads the
		// parameters.
		params.put("title", "");
		super.setParams(params);
		mUnique = params.getString("unique");
		mTitles = params.getJSONArray("titles");
		// getCheckResult later reads mUnique and the first two entries of mTitles without further
		// checks.
		if(mCheckHead==null||mTitles==null||mUnique==null)
			throw new Exception("参数'titles','checkHead','unique'均不能为空");
	}

	@Override
	public void initialize() {

	}
	private boolean isSatisfyWord(String word) {
		if(word==null||"未提及".equals(word))
			return false;
		else {
			for(int i=0;i<mGenders.length;i++) {
				String g = mGenders[i];
				if(g.equals(word)) {
					return true;
				}
			}
			return false;
		}
	}
	private void initJsonData() {
		// The empty object is assigned before the early returns, so with no preloaded data
		// getCheckResult still sees a non-null map and does not try to rebuild it.
		mJsonData = new JSONObject();
		if(preLoadedDatas==null)
			return;
		PreloadedData preloadedData = preLoadedDatas.get("checkFile");
		if(preloadedData==null||preloadedData.getData().size()==0) {
			return;
		}
		for(JSONObject json:preloadedData.getData()) {
			String unique = json.getString(mUnique);
			if(unique==null)
				continue;
			JSONObject p = mJsonData.getJSONObject(unique);
			if(p==null) {
				p = new JSONObject();
				mJsonData.put(unique, p);
			}
			for(int j=0;j<mTitles.size();j++) {
				String title = mTitles.getString(j);
				String word = json.getString(title);
				boolean isOK = false;
				if("性别".equals(title)) {
					isOK = isSatisfyWord(word);
				}
				else {
					isOK = !isNoSay(word);
				}
				if(isOK) {
					JSONArray wordsArray = p.getJSONArray(title);
					if(wordsArray==null) {
						wordsArray = new JSONArray();
						p.put(title, wordsArray);
					}
					// Each title's array keeps only distinct words; a repeated word for the same
					// unique value is added once.
					boolean isNew = true;
					for(int k=0;k<wordsArray.size();k++) {
						if(word.equals(wordsArray.getString(k))) {
							isNew = false;
							break;
						}
					}
					if(isNew) {
						wordsArray.add(word);
					}
				}
			}
		}
	}
	@Override
	protected String getCheckResult(String target, JSONObject object) {
		// The index is built lazily on first use and never refreshed afterwards.
		if(mJsonData==null)
			initJsonData();
		
		String unique = getData(object, mUnique);
		
		if(unique==null)
			return "";
		JSONObject p = mJsonData.getJSONObject(unique);
		if(p==null)
			return "";
		JSONArray ary = p.getJSONArray(mTitles.getString(0));
		JSONArray ary2 = p.getJSONArray(mTitles.getString(1));
		if(ary==null)
			ary = new JSONArray();
		if(ary2==null)
			ary2 = new JSONArray();
		String code = "";
		// The first title splits on at most one versus several distinct values, and the second on
		// zero, one or many; for example 1 and 2 values give C1, and 3 and 0 give C5.
		if(ary.size()<=1) {
			if(ary2.size()==0)
				code="C4";
			else if(ary2.size()==1)
				code="C0";
			else
				code = "C1";
		}
		else {
			if(ary2.size()==0)
				code="C5";
			else if(ary2.size()==1)
				code="C2";
			else
				code = "C3";
		}
		return code;
	}

}
