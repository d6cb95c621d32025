/*
 * Standardizes symptom and function-description entities into Mongo documents. start scans both
 * TYPES arrays of msdata. It keeps only entities whose "是否在检查项内" is exactly "否" and whose
 * paragraph title is not a disabled anchor for the record type. calculate renames source fields
 * through mMapping and stores each raw value under a "_原" key. Four multi-valued fields are split
 * into numbered keys.
 */
package com.cylatec.data.DaxHandler.prehandlers.standard;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaxHandler.check.Data;
import com.cylatec.data.DaxHandler.tools.HQTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.bson.Document;

public class StandZZ extends Standard {
	private String[] TYPES = {"症状", "功能描述"};
	/**
	 * Output field name mapped to the entity field it is read from.
	 */
	private HashMap<String, String> mMapping;
	/**
	 * Output fields whose values are split on "@" or "/" into numbered keys instead of being
	 * stored whole.
	 */
	private ArrayList<String> mSplitKeys;
	private boolean mIsCheckInJC = true;
	
	public StandZZ(String type) {
		super(type);
		mMapping = new HashMap<String, String>();
		mMapping.put("症状&体征时间", "时间");
		mMapping.put("时间状态", "模糊时间类型");
		mMapping.put("体征", "功能");
		mMapping.put("体征定量描述", "体征定量");
		mMapping.put("体征定量单位", "观察值单位");
		mMapping.put("体征定性描述", "功能描述");
		mMapping.put("部位", "部位");
		mMapping.put("部位描述", "部位描绘");
		mMapping.put("症状", "症状");
		mMapping.put("症状描述", "症状描绘");
		mMapping.put("否定词", "否定词");
		
		mSplitKeys = new ArrayList<String>();
		mSplitKeys.add("部位");
		mSplitKeys.add("部位描述");
		mSplitKeys.add("症状");
		mSplitKeys.add("症状描述");
		
		mNoAnchors = (JSONObject)Data.getJSON("/表型禁用锚点/症状.json");
		if(HQTools.isEmpty(mNoAnchors)) {
			throw new RuntimeException("禁用锚点数据为空");
		}
		
		
	}
	
	@Override
	public ArrayList<Document> start(String recordType, JSONObject msdata, JSONObject insert) {
		ArrayList<Document> documents = new ArrayList<Document>();
		// A record type absent from the anchor file gives null here, and checkTitleInArray then
		// returns false, so nothing is filtered.
		JSONArray anchors = mNoAnchors.getJSONArray(recordType);
		for(String type : TYPES) {
			JSONArray entities = msdata.getJSONArray(type);
			if(entities == null) {
				continue;
			}
			for(int i = 0; i < entities.size(); i ++) {
				// Counts every entity visited, including those skipped below.
				mCount ++;
				JSONObject entity = entities.getJSONObject(i);
				if(mIsCheckInJC) {
					String value = entity.getString("是否在检查项内");
					// A missing flag is skipped too, since only the exact string "否" passes.
					if(!"否".equals(value)) {
						continue;
					}
				}
				
				if(!checkTitleInArray(entity, anchors)) {
					JSONObject sd = calculate(entity);
					// The record-level fields overwrite any same-named field from calculate. EID
					// is then made unique: base "abc" becomes "abc_症状_2" for index 2, and skipped
					// entities still use up an index.
					sd.putAll(insert);
					sd.put("EID", insert.get("EID") + "_" + type + "_" + i);
					documents.add(new Document(sd));
				}
			}
		}
		return documents;
	}

	@Override
	public JSONObject calculate(JSONObject object) {
		JSONObject newObj = new JSONObject();
		setDQCValue(newObj, false);
		// HashMap iteration order is unspecified, so output key order varies but no step depends
		// on it.
		Set<String> keys = mMapping.keySet();
		for(String key : keys) {
			String src = object.getString(mMapping.get(key));
			src = src == null ? "" : src;
			newObj.put(key + "_原", src);
			if(mSplitKeys.contains(key)) {
				// Split fields get only numbered keys such as "部位1", never the plain key.
				split(newObj, key, src);
			} else {
				newObj.put(key, src);
			}
		}
		return newObj;
	}

	/**
	 * For example, "头/颈" gives 部位1="头" and 部位2="颈". If "@" is present it wins, so "a@b/c" gives
	 * key1="a" and key2="b/c". Empty input still writes key1, and String.split drops trailing
	 * empty pieces.
	 */
	public void split(JSONObject object, String key, String src) {
		if(HQTools.isEmpty(src)) {
			object.put(key + "1", src);
			return;
		}
		String regex = "/";
		if(src.contains("@")) {
			regex = "@";
		}
		String[] values = src.split(regex);
		int index = 0;
		for(String value : values) {
			index ++;
			object.put(key + index, value);
		}
	}
}
