/*
 * Maps diagnosis entities to a standard diagnosis name and three code columns. initConfigData
 * loads every row of the "标准表" Excel reader into mMapping, keyed by the "原抓取诊断名称" column.
 * calculate then looks up each entity's "诊断" value there: a hit copies the table's name and codes,
 * while a miss keeps the raw name, blanks the codes and flags the record for DQC. The inherited
 * start and standard methods call calculate once per entity, so setHandler and initConfigData must
 * run before any record is processed.
 */
package com.cylatec.data.DaxHandler.prehandlers.standard;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.reader.DSExcelReader;
import com.cylatec.data.DaX.reader.DSReader;
import com.cylatec.data.DaxHandler.check.Data;
import com.cylatec.data.DaxHandler.tools.HQTools;
import com.cylatec.data.DaxHandler.tools.JSONHelper;

import java.util.Hashtable;

public class StandZD extends Standard {
	private JSONObject mMapping;
	/**
	 * Order matters: index 0 is the name column, and calculate handles it apart, looping from
	 * index 1 over the code columns.
	 */
	private String[] mTitles = {"标准诊断名", "ICD-10主码", "ICD-10副码", "HT码"};
	
	public StandZD(String type) {
		super(type);
		// An empty anchor file makes construction fail, so a misconfigured type is caught before
		// any record is read.
		mNoAnchors = (JSONObject)Data.getJSON("/表型禁用锚点/诊断.json");
		if(HQTools.isEmpty(mNoAnchors)) {
			throw new RuntimeException("禁用锚点数据为空");
		}
	}
	
	@Override
	public void initConfigData(JSONObject params) {
		super.initConfigData(params);
		// Expects the handler's reader map to hold a DSExcelReader under "标准表"; mMapping is
		// rebuilt from scratch on each call.
		Hashtable<String, DSReader> readerMap = this.mHandler.getMultiQueryReaders();
		DSExcelReader reader = (DSExcelReader)readerMap.get("标准表");
		mMapping = new JSONObject();
		JSONArray array = reader.getAllDocument();
		for(int i = 0; i < array.size(); i ++) {
			JSONObject obj = array.getJSONObject(i);
			String key = obj.getString("原抓取诊断名称");
			// Rows without a source name are skipped; if two rows share a name, the later row
			// replaces the earlier one.
			if(HQTools.isEmpty(key)) {
				continue;
			}
			JSONObject mapping = new JSONObject();
			mMapping.put(key, mapping);
			String bzm = obj.getString("原抓取诊断标准诊断名");
			// Null cells become "", so a matched entry never yields null code values.
			bzm = bzm == null ? "" : bzm;
			mapping.put(mTitles[0], bzm);
			
			String bzzm = obj.getString("原抓取诊断ICD-10主码");
			bzzm = bzzm == null ? "" : bzzm;
			mapping.put(mTitles[1], bzzm);
			
			String bzfm = obj.getString("原抓取诊断ICD-10副码");
			bzfm = bzfm == null ? "" : bzfm;
			mapping.put(mTitles[2], bzfm);
			
			String bzht = obj.getString("原抓取诊断HT码");
			bzht = bzht == null ? "" : bzht;
			mapping.put(mTitles[3], bzht);
		}
	}

	@Override
	public JSONObject calculate(JSONObject object) {
		JSONObject newObj = new JSONObject();
		// Defaults to no DQC; only an unmatched name switches it to true below.
		setDQCValue(newObj, false);
		setData(JSONHelper.getStringValue(object, "时间"), "诊断时间", newObj);
		setData(JSONHelper.getStringValue(object, "模糊时间类型"), "时间状态", newObj);
		setData(JSONHelper.getStringValue(object, "是否存在"), "诊断状态", newObj);
		setData(JSONHelper.getStringValue(object, "否定词"), "否定词", newObj);
		
		String name = JSONHelper.getStringValue(object, "诊断");
		// Exact string match: any difference in spacing or wording counts as a miss.
		JSONObject mapping = mMapping.getJSONObject(name);
		// Miss: the raw name goes into both "标准诊断名" and "标准诊断名_原", and every code column and its
		// "_原" field is set to "".
		if(mapping == null) {
			setDQCValue(newObj, true);
			setData(name, "标准诊断名", newObj);
			for(int i = 1; i < mTitles.length; i ++) {
				setData("", mTitles[i], newObj);
			}
		} else {
			// Hit: if "诊断" is "X" and the table maps X to "Y", the output holds 标准诊断名_原="X" and
			// 标准诊断名="Y", with blank "_原" fields for the codes.
			newObj.put(mTitles[0] + "_原", name);
			newObj.put(mTitles[0], mapping.getString(mTitles[0]));
			for(int i = 1; i < mTitles.length; i ++) {
				String title = mTitles[i];
				newObj.put(title + "_原", "");
				newObj.put(title, mapping.getString(title));
			}
		}
		return newObj;
	}
	
	/**
	 * Writes the same value under both the plain key and its "_原" twin.
	 */
	private void setData(String src, String key, JSONObject newObj) {
		newObj.put(key + "_原", src);
		newObj.put(key, src);
	}

}
