package com.cylatec.data.DaxHandler.tools;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.Iterator;

/**
 * JSON数据分组、取值工具
 */
public class JSONHelper {

	/**
	 * 取字符串值, 没有时返回空串
	 * @param object
	 * @param key
	 * @return
	 */
	public static String getStringValue(JSONObject object, String key) {
		// A non-string value is converted to a string by fastjson.
		String value = object.getString(key);
		return value == null ? "" : value;
	}

	/**
	 * 按字段值分组: {字段值: [数据行]}, 字段为空的行不分组
	 * @param rows
	 * @param field
	 * @return
	 */
	public static JSONObject getGroupByType(JSONArray rows, String field) {
		JSONObject groups = new JSONObject();
		for (int i = 0; i < rows.size(); i++) {
			JSONObject row = rows.getJSONObject(i);
			// Keys are compared as strings, so 1 and "1" share a group.
			String key = row.getString(field);
			if (HQTools.isEmpty(key)) {
				continue;
			}
			// E.g. rows [{t:a},{t:b},{t:a},{t:""}] grouped by t give {a:[row1,row3], b:[row2]};
			// rows keep their reading order.
			JSONArray array = groups.getJSONArray(key);
			if (array == null) {
				array = new JSONArray();
				groups.put(key, array);
			}
			array.add(row);
		}
		return groups;
	}

	/**
	 * 把分组里每组的数据行换成该行field的值: {组名: [field值]}
	 * @param groups 分组数据{组名: [数据行]}
	 * @param groupName 汇总名称
	 * @param field
	 * @return
	 */
	public static JSONObject getGroupDocument(JSONObject groups, String groupName, String field) {
		JSONObject result = new JSONObject();
		Iterator<String> keys = groups.keySet().iterator();
		while (keys.hasNext()) {
			String key = keys.next();
			JSONArray rows = groups.getJSONArray(key);
			JSONArray values = new JSONArray();
			for (int i = 0; i < rows.size(); i++) {
				Object value = rows.getJSONObject(i).get(field);
				// Null values are dropped, so a value list can be shorter than its group.
				if (value != null) {
					values.add(value);
				}
			}
			result.put(key, values);
		}
		return result;
	}

	/**
	 * 取分组group里type值为typeValue的数据行的target值
	 * @param groups 分组数据{组名: [数据行]}
	 * @param group 组名
	 * @param type
	 * @param typeValue
	 * @param target
	 * @return
	 */
	public static JSONArray getArray(JSONObject groups, String group, String type, String typeValue, String target) {
		JSONArray rows = groups.getJSONArray(group);
		if (rows == null) {
			// An unknown group gives an empty array, not null.
			return new JSONArray();
		}
		return getArray(rows, type, typeValue, target);
	}

	/**
	 * 取title值为value的数据行的target值
	 * @param rows
	 * @param title
	 * @param value
	 * @param target
	 * @return
	 */
	public static JSONArray getArray(JSONArray rows, String title, String value, String target) {
		JSONArray array = new JSONArray();
		for (int i = 0; i < rows.size(); i++) {
			JSONObject row = rows.getJSONObject(i);
			// value must not be null; rows without title never match.
			if (value.equals(row.getString(title))) {
				Object v = row.get(target);
				if (v != null) {
					array.add(v);
				}
			}
		}
		return array;
	}

	/**
	 * 值不为空且数组里还没有时加入数组
	 * @param array
	 * @param value
	 */
	public static void addValueToArray(JSONArray array, String value) {
		// contains compares with equals, so duplicates are skipped by content and the first
		// occurrence keeps its place.
		if (value != null && !array.contains(value)) {
			array.add(value);
		}
	}

	/**
	 * 格式化json字符串, 保持key的顺序, 不是json时返回null
	 * @param json
	 * @return
	 */
	public static String formatJson(String json) {
		try {
			// OrderedField keeps the input key order; WriteMapNullValue keeps keys whose value is
			// null.
			Object object = JSON.parse(json, Feature.OrderedField);
			return JSON.toJSONString(object, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue);
		} catch (Exception e) {
			// Any parse or format error returns null instead of throwing.
			return null;
		}
	}
}
