/*
 * Turns feedback rows into word-change entries. The word column is taken as it is, and the target
 * column decides the type: '减词' for an ASCII or full-width slash, and '加词' for anything else,
 * including a missing target. Each entry carries the row counter and the configured nature.
 */
package com.cylatec.data.DaxHandler.prehandlers;

import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.preprocess.AbsPreprocessHandler;

public class PreFilterCGWordForFeedbackHandler extends AbsPreprocessHandler {

	private int mIndex;
	private String mWord;
	private String mTarget;
	private String mNature;
	
	@Override
	public void setParams(JSONObject params) throws Exception {
		super.setParams(params);
		// Incremented before each record is handled, so the first record is reported as row 2.
		mIndex = 1;
		mWord = params.getString("word");
		mNature = params.getString("nature");
		mTarget = params.getString("target");
		if(mWord==null||mNature==null||mTarget==null) {
			throw new Exception("参数'word'、'nature'、'target'不能为空");
		}
	}

	@Override
	public void initialize() {
	}

	@Override
	public JSONObject preprocess(JSONObject object) {
		mIndex++;
		String word = object.getString(mWord);
		String target =  object.getString(mTarget);
		if(null == target) {
			target = "";
		}
		// A null word always drops the row, but an empty word is dropped only when the target is
		// also empty; for example, an empty word with target '/' still yields a '减词' entry.
		if(word==null||("".equals(word)&&"".equals(target))) {
			System.out.println("第"+mIndex+"行 "+mWord+" 为空");
			return null;
		}
		String result = null;
		if("/".equals(target)||"／".equals(target)) {
			result = "减词";
		} else {
			result = "加词";
		}
		return createData(word,result);
	}

	private JSONObject createData(String word, String type) {
		JSONObject obj = new JSONObject();
		obj.put("index", mIndex);
		obj.put("type", type);
		obj.put("word", word);
		obj.put("nature", mNature);
		return obj;
	}

}
