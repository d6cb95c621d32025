/*
 * Builds unit-conversion maps from two optional sheets of one workbook. The workbook is loaded in
 * the constructor and closed at the end of getMappingData, so each instance serves a single call.
 * Each sheet goes through ExcelTools.loadSheetToArray, so its header row names the columns read
 * here. Time units map to nonzero numeric ratios; dose units keep any non-empty ratio value.
 */
package com.cylatec.data.DaxHandler.tools.excel;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaxHandler.tools.HQTools;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

public class ReadExcelMedicine {

	private Workbook mWorkbook;
	
	public ReadExcelMedicine(String path) {
		mWorkbook = ExcelTools.loadExcelFile(path);
	}
	
	/**
	 * 读取excel数据映射表信息
	 */
	public JSONObject getMappingData() {
		JSONObject json = new JSONObject();
		// An unloadable workbook gives an empty object rather than null.
		if (mWorkbook == null) {
			return json;
		}
		
		// 时间映射表
		Sheet sheet = mWorkbook.getSheet("时间映射表");
		if (sheet != null) {
			JSONArray array = ExcelTools.loadSheetToArray(sheet);
			Object object = initDateConvert(array);
			if (object != null) {
				json.put("时间映射", object);
			}
		}
		
		// 剂量映射表
		sheet = mWorkbook.getSheet("剂量映射表");
		if (sheet != null) {
			JSONArray array = ExcelTools.loadSheetToArray(sheet);
			Object object = initDoseConvert(array);
			if (object != null) {
				json.put("剂量映射", object);
			}
		}
		
		ExcelTools.closeWorkbook(mWorkbook);

		return json;
	}
	
	private JSONObject initDateConvert(JSONArray datas) {
		JSONObject json = new JSONObject();
		if (datas == null) {
			return json;
		}
		for (int i = 0; i < datas.size(); i++) {
			JSONObject obj = datas.getJSONObject(i);
			String name = obj.getString("时间单位");
			if (HQTools.isEmpty(name)) {
				continue;
			}
			name = name.trim();
			// fastjson's getDoubleValue returns 0 for a missing value, so rows with no ratio are
			// dropped along with a ratio of 0.
			double ratio = obj.getDoubleValue("映射比例");
			if (ratio == 0) {
				continue;
			}
			json.put(name, ratio);
		}
		return json;
	}
	
	
	private JSONObject initDoseConvert(JSONArray datas) {
		JSONObject json = new JSONObject();
		if (datas == null) {
			return json;
		}
		for (int i = 0; i < datas.size(); i++) {
			JSONObject obj = datas.getJSONObject(i);
			String name = obj.getString("剂量单位");
			if (HQTools.isEmpty(name)) {
				continue;
			}
			name = name.trim();
			// The ratio is kept as read, so it may be a Double or a String, and only null or "" is
			// skipped.
			Object ratio = obj.get("映射比例");
			if (ratio == null || "".equals(ratio)) {
				continue;
			}
			json.put(name, ratio);
		}
		return json;
	}


}
