/*
 * Groups all documents by PID and collects, for each PID, the distinct answers in the title field
 * and the distinct values in the check field. setParams must run first because it fixes those two
 * field names in mTitles. The grouping is built once, lazily, on the first getCheckResult call.
 * check then writes the resulting code into mResultName on the record itself.
 */
package com.cylatec.data.DaxHandler.check.have;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class CheckHaveMoreRow extends CheckHaveAbs {
	private String mCheckStr;
	private JSONArray mTitles ;
	private JSONObject mJsonData ;
	private String mPidTitle = "PID" ;
	

	@Override
	public void setParams(JSONObject params) throws Exception {
		super.setParams(params);
		if(isNull(mResultName)) throw new Exception("参数‘resultName’不能为空");
		
		mCheckStr =  params.getString("check")  ;
		
		if(mCheckStr == null) throw new Exception("参数‘check’不能为空");
		
		// mTitles becomes [title, check], where index 0 is the answer field and index 1 is the
		// anchor field. Once set, later setParams calls do not rebuild it.
		if(mTitles == null) {
			mTitles = new JSONArray() ;
			
			mTitles.add(mTitle) ;
			mTitles.add(mCheckStr) ;
		}
	}
	
	/***  
	 * 删除数组中非法的值
	 * @param jsonArray
	 * @return
	 */
	private JSONArray removeUnreasonable(JSONArray jsonArray) {
		// Keeps only 有 and 无, in that order and each at most once, so stored unstated answers do
		// not count toward len.
		JSONArray array = new JSONArray() ;
		
		if(jsonArray.contains("有")) {
			array.add("有") ;
		}
		if(jsonArray.contains("无")) {
			array.add("无") ;
		}
		
		return array ;
	}
	
	private boolean isReasonable(String target) {
		return "有".equals(target) || "无".equals(target) || isNoSay(target) ;
	}
	
	private void initJsonData() {
		
		
		mJsonData = new JSONObject() ;
		JSONArray all = getAllDocument() ;
		// With no documents, mJsonData stays empty but non-null, so later lookups return an empty
		// code without rescanning.
		if(all == null || all.size() == 0) return ;
		
		for(int i = 0 ; i < all.size() ; ++i ) {
			JSONObject json =  all.getJSONObject(i) ;
			String pid = json.getString(mPidTitle) ;
			if(pid != null) {
				JSONObject p = mJsonData.getJSONObject(pid) ;
				if(p == null) {
					p = new JSONObject() ;
					mJsonData.put(pid, p) ;
				}
				for(int j = 0 ; j < mTitles.size() ; ++ j) {
					String title = mTitles.getString(j) ;
					String word = json.getString(title) ;
					boolean isOK = false ;
					// The answer field accepts 有, 无 or an unstated value, while other fields
					// accept anything isNoSay does not flag. Duplicate words are skipped below.
					if(mTitle.equals(title)) {
						isOK = isReasonable(word) ;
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
							if(word.equals( wordsArray.getString(k))) {
								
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
	public JSONObject check(JSONObject object) {
		// A null target is passed because the result depends only on the grouped data for this
		// record's PID.
		if(object == null || object.isEmpty()) return null ;
		
		String result = getCheckResult(null, object) ;
		setResult(object, mResultName, result);
		
		return object ;
	}
	@Override
	protected String getCheckResult(String target, JSONObject object) {
		
		
		if(mJsonData == null) {
			initJsonData() ;
		}
		

		
		String pid = getData(object,mPidTitle) ;
		
		if(pid == null) {
			return "" ;
		}
		
		JSONObject p = mJsonData.getJSONObject(pid) ;
		
		if(p == null) {
			return "" ;
		}
		JSONArray ary = p.getJSONArray(mTitles.getString(0)) ;
		
		JSONArray ary2 = p.getJSONArray(mTitles.getString(1)) ;
		
		if(ary == null) ary = new JSONArray() ;
		if(ary2 == null) ary2 = new JSONArray() ;
		JSONArray ary3 = removeUnreasonable(ary);
		// Example: answers {有, 无} with one anchor value give len 2 and C1, while answers {未提及}
		// alone give len 0 and C4.
		int len = ary3.size() ;
		
		String code = "" ;
		
		if(ary2.size() <=  1) { // 锚点只有 0 或 1
			if(len == 1) {
				code = "C0" ;
			}
			else if(len > 1){
				code = "C1" ;
			}
			else {
				code ="C4" ;
			}
			
			
		}
		else {
			if(len ==1) {
				code = "C2" ;
			}
			else if(len > 1) {
				code = "C3" ;
			}
			else {
				code = "C5" ;
			}
			
		}
		
		
		return code ;
	}
}
