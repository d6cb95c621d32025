/*
 * Turns feedback rows into word-change entries. A row whose addKey column is empty yields a '加词'
 * entry for the target word. A row with addKey filled yields a '减词' entry only when removeKey
 * holds a slash. All other rows, including those with an empty target, are dropped. Each entry
 * carries the row counter and the configured nature.
 */
package com.cylatec.data.DaxHandler.prehandlers;

import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.preprocess.AbsPreprocessHandler;

public class PreFilterCGOWordForFeedbackHandler extends AbsPreprocessHandler {

	private int mIndex;
	private String mTarget;
	private String mAddKey;
	private String mRemoveKey;
	private String mNature;
	
	@Override
	public void setParams(JSONObject params) throws Exception {
		super.setParams(params);
		// The counter is incremented before each record is handled, so the first record is
		// numbered 2, the second 3, and so on.
		mIndex = 1;
		mTarget =  params.getString("target");
		mNature = params.getString("nature");
		mAddKey = params.getString("addKey");
		mRemoveKey = params.getString("removeKey");
		if(mTarget==null||mNature==null||mAddKey==null||mRemoveKey==null) {
			throw new Exception("参数'mTarget'、'nature'、'addKey'或'removeKey'不能为空");
		}
	}

	@Override
	public void initialize() {
	}

	@Override
	public JSONObject preprocess(JSONObject object) {
		mIndex++;
		String add = object.getString(mAddKey);
		String word =  object.getString(mTarget);
		if(word==null||"".equals(word)) {
			System.out.println("第"+mIndex+"行 "+mTarget+" 为空");
			return null;
		}
		if(add!=null&&!"".equals(add)) {
			String remove = object.getString(mRemoveKey);
			// Both the ASCII slash and the full-width slash count as removal.
			if(remove!=null&&("/".equals(remove)||"／".equals(remove))) {
				return createData(word,"减词");
			}
			return null;
		}
		return createData(word,"加词");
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
