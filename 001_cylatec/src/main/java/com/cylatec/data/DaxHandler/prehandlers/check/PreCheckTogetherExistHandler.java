/*
 * Requires the fields in "titles" to be filled whenever the main title field has a value. "titles"
 * may be a single string, which becomes a one-element array. preprocess marks each empty listed
 * field TYPEA, and marks the main field too if any was empty. It returns the record either way, or
 * null when the record is null or empty.
 */
package com.cylatec.data.DaxHandler.prehandlers.check;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class PreCheckTogetherExistHandler extends PreAbsCheckHandler {
	private JSONArray mTitles;

	@Override
	public void setParams(JSONObject params) throws Exception {
		super.setParams(params);

		Object obj = params.get("titles");
		String title = null;
		if (obj instanceof String) {
			title = (String) obj;
		} else if (obj instanceof JSONArray) {
			mTitles = (JSONArray) obj;
		}

		if (mTitles == null && title == null) {
			throw new Exception("参数'titles'不能为空");
		}
		if (title != null) {
			mTitles = new JSONArray();
			mTitles.add(title);
		}
	}

	@Override
	public JSONObject preprocess(JSONObject patient) {
		if (patient != null && !patient.isEmpty()) {
			String data;
			// An empty main field leaves the record unmarked.
			if (isNull(getData(patient, mTitle))) {
				return patient;
			}

			String config = null;
			boolean isNull = false;
			for (int i = 0; i < mTitles.size(); i++) {
				config = mTitles.getString(i);
				data = getData(patient, config);
				if (isNull(data)) {
					isNull = true;
					setCheckResult(patient, config, TYPEA);
				}
			}
			if (isNull) {
				setCheckResult(patient, mTitle, TYPEA);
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
