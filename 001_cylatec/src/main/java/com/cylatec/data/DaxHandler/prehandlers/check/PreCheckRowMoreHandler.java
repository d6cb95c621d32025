/*
 * Hands a multi-column check to the CheckData that CheckDataFactory.getMoreCheckData picks by
 * "type". setParams links that CheckData to this handler and passes it the same parameters, and
 * preprocess returns its check result.
 */
package com.cylatec.data.DaxHandler.prehandlers.check;

import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.preprocess.AbsPreprocessHandler;
import com.cylatec.data.DaxHandler.check.CheckData;
import com.cylatec.data.DaxHandler.check.CheckDataFactory;

/**
 * 多列检测
 */
public class PreCheckRowMoreHandler extends AbsPreprocessHandler{
	private CheckData mCheckData;
	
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
		
		String type = params.getString("type");
		
		mCheckData = CheckDataFactory.getMoreCheckData(type);
		if(mCheckData!=null) {
			mCheckData.setPreHandler(this);
			mCheckData.setParams(params);
		}
	}
	

	@Override
	public JSONObject preprocess(JSONObject obj) {
		// setParams must have found a CheckData for the type, because it is used here without a
		// null test.
		return mCheckData.check(obj);
	}

}
