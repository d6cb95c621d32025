/*
 * Marks names that appear in a preloaded alias list. setParams parses the source and result paths.
 * On the first preprocess call, initAlias builds a lookup from every string in the _id arrays of
 * the "alias" preloaded data. Each document whose name is found gets "别名" at the result path, and
 * any other named document gets "". Documents with no name pass through untouched.
 */
package com.cylatec.data.DaxHandler.prehandlers;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.dispatch.DataDispatcher;
import com.cylatec.data.DaX.path.JsonDocUtil;
import com.cylatec.data.DaX.path.JsonPath;
import com.cylatec.data.DaX.path.JsonPathParser;
import com.cylatec.data.DaX.preprocess.AbsPreprocessHandler;
import com.cylatec.data.DaX.preprocess.PreloadedData;

import java.util.ArrayList;

/**
 * <p>
 * 检查姓名是否为别名,若是,在结果路径写入"别名".
 * </p>
 */
public class PreCheckAliasHandler extends AbsPreprocessHandler {
	/**
	 * Maps each alias name to 1, and stays null until the first preprocess call builds it.
	 */
	private JSONObject mAlias = null;
	private JsonPath mFromPath = null;
	private JsonPath mResultPath = null;
	
	@Override
	public void setParams(JSONObject params) throws Exception {
		super.setParams(params);
		String fromPath = params.getString("from_path");
		String resultPath = params.getString("result_path");
		if (fromPath == null || resultPath == null) {
			throw new Exception("参数'from_path','result_path'不能为空");
		}
		
		mFromPath = JsonPathParser.parse(fromPath);
		mResultPath = JsonPathParser.parse(resultPath);
	}

	@Override
	public void initialize() {
		
	}
	
	private void initAlias() {
		this.mAlias = new JSONObject();
		// Requires preloaded data stored under the key "alias".
		PreloadedData preData = preLoadedDatas.get("alias");
		ArrayList<JSONObject> objs = preData.getData();
		for (JSONObject json : objs) {
			json.toString();
			// Records whose _id is not an array are skipped, and a repeated name simply sets the
			// same key again.
			JSONArray array = json.getJSONArray("_id");
			if (array != null) {
				for (int i = 0; i < array.size(); i++) {
					String al = array.getString(i);
					mAlias.put(al, 1);
				}
			}
		}
	}

	@Override
	public JSONObject preprocess(JSONObject object) {
		// The lookup is built before the null check, so even a null first document triggers
		// loading.
		if (mAlias == null) {
			initAlias();
		}
		
		if (object == null) {
			return object;
		}
		
		// The cast requires the value at from_path to be a String or null; any other type throws
		// ClassCastException.
		String name = (String) DataDispatcher.getDataFromPaths(mFromPath.getSections(), object);
		if (name == null) {
			return object;
		}
		// getIntValue gives 0 for an absent key, so a name not in the list gets the empty string.
		int index = mAlias.getIntValue(name);
		String result = index == 1 ? "别名" : "";
		
		JsonDocUtil.putData(mResultPath, null, result, object);
		return object;
	}

}
