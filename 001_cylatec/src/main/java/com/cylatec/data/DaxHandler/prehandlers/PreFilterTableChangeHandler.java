/*
 * Compares each record with the row of the same name in the preloaded 'srcFile' data and writes a
 * change label to resultPath. Rows are indexed by the name column on the first preprocess call,
 * and getResult then classifies how the target column changed. Records without a name are dropped,
 * and records that get no label are passed on unchanged.
 */
package com.cylatec.data.DaxHandler.prehandlers;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.path.JsonDocUtil;
import com.cylatec.data.DaX.path.JsonPath;
import com.cylatec.data.DaX.path.JsonPathParser;
import com.cylatec.data.DaX.preprocess.AbsPreprocessHandler;
import com.cylatec.data.DaX.preprocess.PreloadedData;

import java.util.ArrayList;

/**
 * @类功能说明：过滤表格中变化的信息
 */
public class PreFilterTableChangeHandler extends AbsPreprocessHandler {
	
	private JSONObject mTargetJson;
	private String mName;
	private String mTarget;
	/**
	 * Columns compared when both the old and the new target are codes; any difference labels the
	 * record '修正'.
	 */
	private JSONArray checks;
	private JsonPath mResultPath;

	@Override
	public void setParams(JSONObject params) throws Exception {
		super.setParams(params);
		mName = params.getString("name");
		mTarget = params.getString("target");
		checks = params.getJSONArray("checks");
		String result = params.getString("resultPath");
		if(mName==null||mTarget==null||checks==null||result==null) {
			throw new Exception("参数‘name’、‘target’、‘resultPath’和‘checks’不能为空");
		} else {
			mResultPath = JsonPathParser.parse(result);
		}
	}

	@Override
	public void initialize() {
	}

	/**
	 * A later row with the same name replaces an earlier one, and rows without a name are not
	 * indexed.
	 */
	private void initTargetTable() {
		if(preLoadedDatas==null) {
			return;
		}
		mTargetJson = new JSONObject();
		PreloadedData predata = preLoadedDatas.get("srcFile");
		ArrayList<JSONObject> datas = predata.getData();
		for(JSONObject obj:datas) {
			String name = obj.getString(mName);
			if(name!=null) {
				mTargetJson.put(name, obj);
			}
		}
	}

	@Override
	public JSONObject preprocess(JSONObject object) {
		// The index stays null while there is no preloaded data, so indexing is retried for each
		// record and records pass through without a label.
		if(mTargetJson==null) {
			initTargetTable();
		}
		if(mTargetJson==null) {
			return object;
		}
		String name = object.getString(mName);
		if(name==null||"".equals(name)) {
			return null;
		}
		String result = getResult(object);
		if(result!=null) {
			JsonDocUtil.putData(mResultPath, null, result, object);
		}
		return object;
	}

	/**
	 * With no source row, a slash gives '异常' and anything else gives '加词'. With a source slash
	 * followed by a new code, the result is '加词'. With a source that is empty or NA, a new code
	 * gives '补码' and a new slash gives '减词'. With any other source value, a new slash gives '减词'
	 * and a new code with a changed check column gives '修正'. Every other combination returns null.
	 */
	public String getResult(JSONObject object) {
		String result = null;
		String name = object.getString(mName);
		JSONObject srcData = mTargetJson.getJSONObject(name);
		String newTarget = object.getString(mTarget);
		if(newTarget==null) {
			newTarget = "";
		}
		if(srcData==null) {
			if(isRemove(newTarget)) {
				result = "异常";
			} else {
				result = "加词";
			}
		} else {
			String target = srcData.getString(mTarget);
			if(target==null) {
				target = "";
			}
			if(isRemove(target)) {// 原始减词
				if(isOther(newTarget)) {// 现在加码
					result = "加词";
				}
			} else if("".equals(target)||"NA".equals(target)) {// 原始为空或NA
				if(isOther(newTarget)) {// 现在加码
					// 补码
					result = "补码";
				} else if(isRemove(newTarget)) {// 现在减码
					result = "减词";
				}
			} else {// 原始为其他值
				if(isRemove(newTarget)) {// 现在减码
					result = "减词";
				} else if(isOther(newTarget)) {// 现在加码
					// Missing values compare as empty strings. Example: old 'HM', new '加码', and
					// checks ['c'] with old c 'a' and new c 'b' give '修正'; if c is equal in both,
					// the result stays null.
					for(int i = 0;i<checks.size();i++) {
						String check = checks.getString(i);
						String newValue = object.getString(check);
						if(null == newValue) {
							newValue = "";
						}
						String oldValue = srcData.getString(check);
						if(null == oldValue) {
							oldValue = "";
						}
						if(!newValue.equals(oldValue)) {
							result = "修正";
							return result;
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Only these exact strings count as a code; anything else, including an empty string, is
	 * neither a code nor a removal.
	 */
	private boolean isOther(String target) {
		return "表一".equals(target)||"HM".equals(target)||"加码".equals(target)||"1998".equals(target);
	}

	private boolean isRemove(String target) {
		return "/".equals(target)||"／".equals(target);
	}

}
