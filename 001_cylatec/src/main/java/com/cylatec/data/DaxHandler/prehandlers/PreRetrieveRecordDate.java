/*
 * Writes a record date to the row at mGenRecordDatePath, choosing between the formatted admission
 * and discharge dates by the record type. setParams parses all four paths, with defaults for
 * missing ones. initialize calls setParams with an empty object when it was never called, so every
 * path is parsed before preprocess runs.
 */
package com.cylatec.data.DaxHandler.prehandlers;

import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.dispatch.DataDispatcher;
import com.cylatec.data.DaX.path.JsonDocUtil;
import com.cylatec.data.DaX.path.JsonPath;
import com.cylatec.data.DaX.path.JsonPathParser;
import com.cylatec.data.DaX.preprocess.AbsPreprocessHandler;
import com.cylatec.data.DaxHandler.tools.HQTools;

/**
 * 生成实体记录时间<br>
 * 出院/死亡记录取出院日期(没有时取入院日期), 其它记录先取入院日期(没有时取出院日期)
 */
public class PreRetrieveRecordDate extends AbsPreprocessHandler {
	private JsonPath mAdmissionPath;
	private JsonPath mDischargePath;
	private JsonPath mRecordTypePath;
	private JsonPath mGenRecordDatePath;

	@Override
	public void setParams(JSONObject params) throws Exception {
		super.setParams(params);
		mAdmissionPath = JsonPathParser.parse(getParam(params, "admission_path", "格式化_入院日期"));
		mDischargePath = JsonPathParser.parse(getParam(params, "discharge_path", "格式化_出院日期"));
		mRecordTypePath = JsonPathParser.parse(getParam(params, "record_type_path", "recordType"));
		mGenRecordDatePath = JsonPathParser.parse(getParam(params, "gen_record_date_path", "生成_记录日期"));
	}

	/**
	 * A missing or empty parameter falls back to the default; with no "admission_path" the path
	 * parsed is "格式化_入院日期".
	 */
	private String getParam(JSONObject params, String key, String defaultValue) {
		String value = params.getString(key);
		return HQTools.isEmpty(value) ? defaultValue : value;
	}

	@Override
	public void initialize() {
		// 不带参数时用默认路径
		if (mGenRecordDatePath == null) {
			try {
				setParams(new JSONObject());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	@Override
	public JSONObject preprocess(JSONObject object) {
		// A null row is returned as is, without any path being read.
		if (object == null) {
			return object;
		}
		String recordType = getValue(mRecordTypePath, object);
		String admission = getValue(mAdmissionPath, object);
		String discharge = getValue(mDischargePath, object);

		String date = null;
		// A type containing "出院" or "死亡" prefers discharge: "死亡记录" with no discharge date takes
		// the admission date. Any other type, including a null type, prefers admission: "入院记录"
		// with no admission date takes the discharge date.
		if (recordType != null && (recordType.contains("出院") || recordType.contains("死亡"))) {
			date = discharge != null ? discharge : admission;
		} else {
			date = admission != null ? admission : discharge;
		}
		// When both dates are absent, nothing is written and any value already at the target path
		// stays.
		if (date != null) {
			JsonDocUtil.putData(mGenRecordDatePath, null, date, object);
		}
		return object;
	}

	/**
	 * 取路径上的值, 空字符串和未提及都当作没有
	 */
	private String getValue(JsonPath path, JSONObject object) {
		Object value = DataDispatcher.getDataFromPaths(path.getSections(), object);
		if (value == null || HQTools.isNoSay(value.toString())) {
			return null;
		}
		return value.toString();
	}
}
