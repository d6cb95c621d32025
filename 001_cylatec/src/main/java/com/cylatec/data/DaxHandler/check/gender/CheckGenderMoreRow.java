/*
 * Classifies each record by how many distinct values two titled fields take across all documents
 * that share the record's unique key. On the first getCheckResult call it scans getAllDocument()
 * into mJsonData, mapping each key value to title and then to the distinct accepted words, and it
 * reuses that cache on later calls. The code pairs the first title's count (at most one, or more)
 * with the second title's count (zero, one, or more).
 */
package com.cylatec.data.DaxHandler.check.gender;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class CheckGenderMoreRow extends CheckGenderAbs {
	private String mUnique ;
	private JSONArray mTitles ;
	private JSONObject mJsonData ;
	
	@Override
	public void setParams(JSONObject params) throws Exception {
		// Any caller-supplied title is overwritten with an empty string before the parent's
		// setParams reads the params.
		params.put("title", "") ;
		
		super.setParams(params);
		
		mUnique = params.getString("unique") ;
		mTitles = params.getJSONArray("titles") ;
		
		if(mResultName == null || mTitles == null || mUnique == null) {
			throw new Exception("参数'titles','resultName','unique'均不能为空") ;
		}
		
	}
	private void initJsonData() {
		
		
		mJsonData = new JSONObject() ;
		JSONArray all = getAllDocument() ;
		
		for(int m = 0 ; m < all.size() ; ++m ) {
			JSONObject json =  all.getJSONObject(m) ;
			String unique = json.getString(mUnique) ;
			if(unique != null) {
				JSONObject p = mJsonData.getJSONObject(unique) ;
				if(p == null) {
					p = new JSONObject() ;
					mJsonData.put(unique, p) ;
				}
				for(int j = 0 ; j < mTitles.size() ; ++ j) {
					String title = mTitles.getString(j) ;
					String word = json.getString(title) ;
					boolean isOK = false ;
					// A 性别 value counts only if it is in the gender set; any other title's value
					// counts unless isNoSay flags it.
					if("性别".equals(title)) {
						isOK = isInGenderSet(word) ;
					}
					else {
						isOK= !isNoSay(word) ;
					}
					if(isOK){
						JSONArray wordsArray = p.getJSONArray(title) ;
						if(wordsArray == null) {
							wordsArray = new JSONArray() ;
							p.put(title, wordsArray) ;
						}
						
						boolean isNew = true ;
						
						for(int k = 0 ; k < wordsArray.size() ; ++k) {
							if(word.equals(wordsArray.getString(k))) {
								isNew = false ;
								break ;
							}
						}
						if(isNew) {
							wordsArray.add(word) ;
						}
					}
					
				}
			}
			
		}
		
	}
	@Override
	protected String getCheckResult(String target, JSONObject object) {
		
		if(mJsonData == null) {
			initJsonData() ;
		}
		
		String unique = getData(object,mUnique) ;
		
		if(unique == null) {
			return "" ;
		}
		JSONObject p = mJsonData.getJSONObject(unique) ;
		
		if(p == null) {
			return "" ;
		}
		// Only the first two titles are read here, so titles must hold at least two entries.
		JSONArray ary = p.getJSONArray(mTitles.getString(0)) ;
		JSONArray ary2 = p.getJSONArray(mTitles.getString(1)) ;
		if(ary == null) ary = new JSONArray() ;
		if(ary2 == null) ary2 = new JSONArray() ;
		String code = "" ;
		
		// Example: one distinct first-title value and two second-title values give C1; two
		// first-title values and none for the second give C5.
		if(ary.size() <=  1) {
			if(ary2.size() == 0) {
				code ="C4" ;
			}
			else if(ary2.size() == 1) {
				code = "C0" ;
			}
			else {
				code = "C1" ;
			}
		}
		else {
			if(ary2.size() == 0) {
				code = "C5" ;
			}
			else if(ary2.size() == 1) {
				code = "C2" ;
			}
			else {
				code = "C3" ;
			}
		}
		
		
		return code ;
	}


}
