/*
 * Walks a three-level nesting of "values" arrays: persons, then statuses, then errors. For each
 * status it sums etDailyCount over the errors whose error_type is in a fixed list, and stores that
 * sum as otherDailySatusCount. Every level must be present, and getName reports a fixed label.
 */
package com.cylatec.data.DaX.preprocess.handlers;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.preprocess.AbsPreprocessHandler;

import java.util.ArrayList;

/**
 * @description 预处理纠错统计错误类型分类
 */
public class PreSumCorrectionHandler extends AbsPreprocessHandler {
	private static final String NAME = "纠错统计错误类型分类";
	@Override
	public void initialize() {
		
	}
	/**
	 * Error types whose counts are summed; matching is exact string equality.
	 */
	private static ArrayList<String> commonTypes = new ArrayList<String>();
	
	static{
		String[] commonts = new String[]{
				"化验项", "诊断", "用药", "检查", "功能描述", "症状", "功能"
		};
		for (int i = 0; i < commonts.length; i++){
			commonTypes.add(commonts[i]);
		}
	}

	@Override
	public JSONObject preprocess(JSONObject object) {
		JSONArray valuesPersion = object.getJSONArray("values");
		for (int i = 0; i < valuesPersion.size(); i++){
			JSONObject persion = valuesPersion.getJSONObject(i);
			JSONArray statuses = persion.getJSONArray("values");
			for (int j = 0; j < statuses.size(); j++){
				// Reset for each status, so errors 诊断 3, 用药 2 and 其他 5 give that status a total of
				// 5.
				int othersCount = 0;
				JSONObject status = statuses.getJSONObject(j);
				JSONArray errors = status.getJSONArray("values");
				for (int k = 0; k < errors.size(); k++){
					JSONObject error = errors.getJSONObject(k);
					if (commonTypes.contains(error.getString("error_type")))
					{
						// getIntValue yields 0 for a missing count, so such errors add nothing.
						othersCount += error.getIntValue("etDailyCount");
					}
				}
				// Written even when the total is zero.
				status.put("otherDailySatusCount", othersCount);
			}
		}
		
		return object;
	}
	
	@Override
	public String getName() {
		return NAME;
	}
}
