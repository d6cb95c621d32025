/*
 * For each of the three address types, picks the first node of the basic-info array at mDataPath
 * whose type is one of that type's anchors and whose content is not no-say. It splits that content
 * into province, city and district and writes the list of three items to mGeneratedPath. A type
 * with no matching node still gets an item that holds only "地址类型". initialize must run after
 * setParams to parse both paths.
 */
package com.cylatec.data.DaxHandler.prehandlers;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.dispatch.DataDispatcher;
import com.cylatec.data.DaX.path.JsonDocUtil;
import com.cylatec.data.DaX.path.JsonPath;
import com.cylatec.data.DaX.path.JsonPathParser;
import com.cylatec.data.DaX.preprocess.AbsPreprocessHandler;
import com.cylatec.data.DaxHandler.tools.HQTools;

/**
 * 选择省市区地址<br>
 * 为每种地址类型(出生地、现住址、籍贯)选出第一个不为空的基本信息节点, 拆分出省/市/区, 生成QDO地址数据
 */
public class PreSelectAddressHandler extends AbsPreprocessHandler {
	/**
	 * ADDRESS_TYPES and ANCHORS match by index: ANCHORS[i] lists the node types accepted for
	 * ADDRESS_TYPES[i], so "家庭住址" counts as "现住址".
	 */
	private static final String[] ADDRESS_TYPES = new String[] { "出生地", "现住址", "籍贯" };
	private static final String[][] ANCHORS = new String[][] {
			{ "出生地" },
			{ "现住址", "住址", "家庭住址", "现居住地" },
			{ "籍贯" } };
	// 省份写法与地址校验(CheckAddressAbs)一致
	private static final String[] PROVINCES = new String[] {
			"北京市","广东省","山东省","江苏省","河南省","上海市","河北省","浙江省","香港特别行政区","陕西省",
			"湖南省","重庆市","福建省","天津市","云南省","四川省","广西壮族自治区","安徽省","海南省","江西省",
			"湖北省","山西省","辽宁省","台湾省","黑龙江省","内蒙古自治区","澳门特别行政区","贵州省","甘肃省","青海省",
			"新疆维吾尔自治区","西藏自治区","吉林省","宁夏回族自治区"
	};
	/**
	 * Longer suffixes come first, so removeSuffix turns "广西壮族自治区" into "广西", not "广西壮族自治", and
	 * "内蒙古自治区" into "内蒙古".
	 */
	private static final String[] PROVINCE_SUFFIXES = new String[] { "壮族自治区", "回族自治区", "维吾尔自治区", "特别行政区", "自治区", "省", "市", "区" };
	private static final String[] CITY_ENDS = new String[] { "自治州", "地区", "盟", "市" };
	private static final String[] DISTRICT_ENDS = new String[] { "区", "县", "市", "旗" };

	private String mDataPathText = "基本信息";
	private String mGeneratedPathText = "生成_地址类型";
	private JsonPath mDataPath;
	private JsonPath mGeneratedPath;

	@Override
	public void setParams(JSONObject params) throws Exception {
		super.setParams(params);
		if (!HQTools.isEmpty(params.getString("data_path"))) {
			mDataPathText = params.getString("data_path");
		}
		if (!HQTools.isEmpty(params.getString("generated_path"))) {
			mGeneratedPathText = params.getString("generated_path");
		}
	}

	@Override
	public void initialize() {
		try {
			mDataPath = JsonPathParser.parse(mDataPathText);
			mGeneratedPath = JsonPathParser.parse(mGeneratedPathText);
		} catch (Exception e) {
			throw new RuntimeException("解析'" + mDataPathText + "'或'" + mGeneratedPathText + "'出错!", e);
		}
	}

	@Override
	public JSONObject preprocess(JSONObject object) {
		if (object == null) {
			return object;
		}
		Object data = DataDispatcher.getDataFromPaths(mDataPath.getSections(), object);
		// A value at the data path that is not an array is treated as no data, so all three items
		// keep only their type.
		JSONArray basicInfos = data instanceof JSONArray ? (JSONArray) data : null;

		JSONArray types = new JSONArray();
		for (int i = 0; i < ADDRESS_TYPES.length; i++) {
			JSONObject item = new JSONObject();
			item.put("地址类型", ADDRESS_TYPES[i]);
			JSONObject node = findAddressNode(basicInfos, ANCHORS[i]);
			if (node != null) {
				String content = node.getString("基本信息内容");
				String[] parts = splitAddress(content);
				item.put("实体", node);
				item.put("省", parts[0]);
				item.put("市", parts[1]);
				item.put("区", parts[2]);
				// 找不到省份时保留原文, 由地址校验标为异常
				item.put("地址值", parts[0].isEmpty() ? content : parts[0]);
			}
			types.add(item);
		}
		JsonDocUtil.putData(mGeneratedPath, null, types, object);
		return object;
	}

	/**
	 * 找第一个内容不为空的该类型节点
	 */
	private JSONObject findAddressNode(JSONArray basicInfos, String[] anchors) {
		if (basicInfos == null) {
			return null;
		}
		for (int i = 0; i < basicInfos.size(); i++) {
			JSONObject node = basicInfos.getJSONObject(i);
			String nodeType = node.getString("基本信息");
			if (nodeType == null || HQTools.isNoSay(node.getString("基本信息内容"))) {
				continue;
			}
			for (String anchor : anchors) {
				if (anchor.equals(nodeType)) {
					return node;
				}
			}
		}
		return null;
	}

	/**
	 * 把地址拆分为省、市、区
	 */
	private String[] splitAddress(String content) {
		// Trace for "湖南省长沙市岳麓区麓山路": short name "湖南" matches and suffix "省" is dropped, then the
		// first city end "市" gives "长沙市" and "区" gives "岳麓区". For "北京市朝阳区" the rest after "市" is
		// "朝阳区", which has no city end, so city is "" and district is "朝阳区". With no province
		// match, province is "" and the split runs on the whole text.
		String province = "";
		String rest = content.trim();
		for (String p : PROVINCES) {
			String shortName = removeSuffix(p);
			if (rest.startsWith(shortName)) {
				province = p;
				rest = rest.substring(shortName.length());
				for (String suffix : PROVINCE_SUFFIXES) {
					if (rest.startsWith(suffix)) {
						rest = rest.substring(suffix.length());
						break;
					}
				}
				break;
			}
		}
		int cityEnd = indexAfter(rest, CITY_ENDS);
		String city = rest.substring(0, cityEnd);
		rest = rest.substring(cityEnd);
		String district = rest.substring(0, indexAfter(rest, DISTRICT_ENDS));
		return new String[] { province, city, district };
	}

	private String removeSuffix(String province) {
		for (String suffix : PROVINCE_SUFFIXES) {
			if (province.endsWith(suffix)) {
				return province.substring(0, province.length() - suffix.length());
			}
		}
		return province;
	}

	/**
	 * 最先出现的结尾词之后的位置, 没有时为0
	 */
	private int indexAfter(String text, String[] ends) {
		// Only matches after position 0 count, so a rest that starts with "市" does not yield a
		// one-character part. The earliest match wins across all ends: in "某盟某市" the "盟" ends the
		// city. With no match the result is 0, which makes that part "".
		int end = 0;
		int first = Integer.MAX_VALUE;
		for (String e : ends) {
			int index = text.indexOf(e);
			if (index > 0 && index < first) {
				first = index;
				end = index + e.length();
			}
		}
		return end;
	}
}
