/*
 * Checks single log rows. An optional logFilter drops any row whose filter-title value is not
 * among the listed filters: that row goes to the log writer and preprocess returns null. Rows that
 * pass, and all rows when no filter is set, are classified by gender and anchor-area entity count.
 */
package com.cylatec.data.DaxHandler.prehandlers.check.gender;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * 按单行日志核对性别与锚点区域实体结果个数
 *
 * 仅处理锚点区域不为空的入院记录、出院记录：
 * S0：提到的性别在性别列表中，锚点区域仅有一个实体结果
 * S1：提到的性别不在性别列表中
 * S2：未提及性别，锚点区域有实体结果
 * S3：提到的性别在性别列表中，锚点区域实体结果不是一个
 * S4：未提及性别，锚点区域没有实体结果
 */
public class PreCheckSingleRowHandler extends PreAbsCheckGenderHandler {
	private String mFilterTitle;
	private JSONArray mFilters;
	@Override
	public void setParams(JSONObject params) throws Exception {
		// The title is defaulted only when absent, so a caller-supplied title is kept.
		if(params.getString("title")==null)
			params.put("title", "");
		super.setParams(params);
		JSONObject logFilter = params.getJSONObject("logFilter");
		if(logFilter!=null) {
			mFilterTitle = logFilter.getString("filterTitile");
			mFilters = logFilter.getJSONArray("filters");
			// logFilter itself is optional, but when given it needs both "filterTitile" and a
			// non-empty "filters" array.
			if(mFilters==null||mFilterTitle==null||mFilters.size()==0) {
				throw new Exception("Object参数‘logFilter’内'filterTitile','filters'不能为空");
			}
		}

	}
	@Override
	public JSONObject preprocess(JSONObject object) {
		// The parent's return value is not used; this method returns the original object or null.
		super.preprocess(object);
		if(mFilters==null||mFilterTitle==null) {
			return object;
		}
		// A missing target never equals a filter string, so rows without the filter field are
		// dropped.
		String target = object.getString(mFilterTitle);
		for(int i=0;i<mFilters.size();i++) {
			String filter = mFilters.getString(i);
			if(filter.equals(target)) {
				return object;
			}
		}
		if(this.logDsWritter!=null)
			this.logDsWritter.writeAtomData(null, object);
		return null;
	}
	@Override
	protected String getCheckResult(String target, JSONObject object) {
		String anchorArea = object.getString("锚点区域");
		// 去除掉没有锚点区域的日志,去掉非入院、出院记录
		if(isNull(anchorArea))
			return "";
		String type = object.getString("记录类型");
		if(!"出院记录".equals(type)&&!"入院记录".equals(type))
			return "";
		String gender = object.getString("性别");
		// getIntValue yields 0 when the field is absent, so such rows fall into S4 or S3.
		int count = object.getIntValue("锚点区域实体结果个数");
		if(isNoSay(gender)) {
			if(count==0)
				return "S4";
			else
				return "S2";
		}
		else {
			if(isInGenderSet(gender)) {
				if(count==1)
					return "S0";
				else
					return "S3";
			}
			else
				return "S1";
		}
	}
}
