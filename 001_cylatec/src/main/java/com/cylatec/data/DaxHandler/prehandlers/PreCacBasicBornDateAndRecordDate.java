/*
 * Fills in 生成_记录日期 through a PreRetrieveRecordDate built with fixed field names. When both 生成_记录日期
 * and 年龄 are present, it derives 生成_出生日期 by subtracting the age from the year in the first four
 * characters of the record date. The rest of the date text is kept as it is.
 */
package com.cylatec.data.DaxHandler.prehandlers;

import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.preprocess.AbsPreprocessHandler;

/**
 * <p>
 * 处理基础数据的出生日期和记录时间.
 * </p>
 */
public class PreCacBasicBornDateAndRecordDate extends AbsPreprocessHandler {
	private PreRetrieveRecordDate preRetrieveRecordDate;
	
	/**
	 * The inner handler is configured once here with fixed field names, and 生成_记录日期 is the field
	 * that preprocess reads back afterwards.
	 */
	public PreCacBasicBornDateAndRecordDate() throws Exception {
		JSONObject params = new JSONObject();
		params.put("admission_path", "格式化_入院日期");
		params.put("discharge_path", "格式化_出院日期");
		params.put("gen_record_date_path", "生成_记录日期");
		params.put("record_type_path", "recordType");
		
		preRetrieveRecordDate = new PreRetrieveRecordDate();
		preRetrieveRecordDate.setParams(params);
	}
	
	@Override
	public void initialize() {
	}

	@Override
	public JSONObject preprocess(JSONObject object) {
		object = preRetrieveRecordDate.preprocess(object);
		if (object.containsKey("生成_记录日期") && object.containsKey("年龄")) {
			Object ageObj = object.get("年龄");
			if (ageObj != null && ageObj.toString().length() > 0) {
				String age = ageObj.toString();
				// Only the text before '岁' is kept, so "45岁" becomes "45". A '岁' at index 0 is
				// left in place, and parsing it then fails.
				int ageIndex = age.indexOf('岁');
				if (ageIndex > 0) {
					age = age.substring(0, ageIndex);
				}
				String recordDate = object.getString("生成_记录日期");
				if (age.length() > 0 && recordDate.length() > 0) {
					try {
						// Removes a full-width colon, so "：45" parses as 45.
						age = age.replace("：", "");
						int iage = Integer.parseInt(age);
						int year = Integer.parseInt(recordDate.substring(0, 4));
						String newYear = String.format("%4d", year - iage);
						// With year Y and age 45, newYear is Y-45 padded with spaces to width 4,
						// and recordDate's text after its first four characters is appended
						// unchanged.
						String bornDate = newYear + recordDate.substring(4);
						object.put("生成_出生日期", bornDate);
					} catch (Exception e) {
						// Any parse or substring failure only prints the stack trace and leaves
						// 生成_出生日期 unset.
						e.printStackTrace();
					}
				}
			}
		}
		
		return object;
	}

}
