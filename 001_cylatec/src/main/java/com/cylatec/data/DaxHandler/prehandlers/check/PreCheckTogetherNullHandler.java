/*
 * Marks a group of fields TYPEA together when none holds a value that passed its own earlier
 * check, and TYPEN together otherwise. "title" is set to an empty string before the parent reads
 * the parameters, so only "titles" drives the check.
 */
package com.cylatec.data.DaxHandler.prehandlers.check;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class PreCheckTogetherNullHandler extends PreAbsCheckHandler {
	private JSONArray mTitles;

	@Override
	public void setParams(JSONObject params) throws Exception {
		// 将参数‘title’置为空串
		params.put("title", "");

		super.setParams(params);

		mTitles = params.getJSONArray("titles");
		if (mTitles == null) {
			throw new Exception("参数'titles'不能为空");
		}
	}

	@Override
	public JSONObject preprocess(JSONObject patient) {
		if (patient != null && !patient.isEmpty()) {
			boolean nullAll = true;
			String config, data, type;
			for (int i = 0; i < mTitles.size(); i++) {
				config = mTitles.getString(i);
				type = getData(patient, getCheckHead(config));
				
				data = getData(patient, config);
				// A value with no check result yet, or with a TYPEN result, counts as present. For
				// example, an empty a and a b marked TYPEA leave nullAll true, so both fields get
				// TYPEA.
				if(!isNull(data)){
					if(type == null) {
						nullAll = false;
						break;
					}
					if (getStatusByType(TYPEN).equals(type)) {
						nullAll = false;
					}	
				}
			}

			if (nullAll) {
				for (int i = 0; i < mTitles.size(); i++) {
					config = mTitles.getString(i);
					setCheckResult(patient, config, TYPEA);
				}
			} else {
				for (int i = 0; i < mTitles.size(); i++) {
					config = mTitles.getString(i);
					setCheckResult(patient, config, TYPEN);
				}
			}
			return patient;
		}
		return null;
	}

	@Override
	protected int getStatus(String data,JSONObject patient) {
		return TYPEN;
	}

}
