/*
 * Derives a numeric duration and a numeric dose from free-text medication records. setParameter
 * must run first: it loads the time and dose unit maps from the knowledge-base spreadsheet and
 * turns each map's keys into an alternation regex. clean then calls cleanTime on the 备注 text and
 * cleanDose on the 剂量 text. Each of these extracts number arrays and unit ratios and evaluates the
 * record's own formula as a script function over them. Formulas containing J instead count the
 * days between dates found in the text, and any non-zero result is written back into the same
 * record.
 */
package com.cylatec.data.DaxHandler.clean;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.utils.script.JSScriptEngine;
import com.cylatec.data.DaxHandler.tools.HQTools;
import com.cylatec.data.DaxHandler.tools.Tools;
import com.cylatec.data.DaxHandler.tools.excel.ReadExcelMedicine;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class YYClean extends DataClean {

	/**
	 * Keys are time-unit words matched in the text; values are the ratios handed to formulas as T.
	 * The field is null until setParameter runs.
	 */
	private JSONObject mDateConvert;	// 时间映射
	/**
	 * Maps dose-unit words to the ratios passed to dose formulas as U.
	 */
	private JSONObject mDoseConvert;	// 剂量的x的映射

	/**
	 * cleanTime tries these in this order and uses only the first pattern that finds anything, so
	 * the more specific range forms come first.
	 */
	private String[] mDateRegexs = {
			"\\d+月\\d+日?\\S\\d+日", // 日期格式-某月日到某日
			"(\\d+年)?(\\d+月)?\\d+日",// 适用于 11月14日到15日,21年11-14日
			"(\\d+\\.)?\\d+\\.\\d+", // 8.25
			"(\\d+-)?\\d+-\\d+" };// 适用于 11-14到15
	/**
	 * Alternations built from the time and dose map keys in setParameter.
	 */
	private String dateRegex = "";
	private String doseRegex = "";

	@Override
	public void setParameter(Object param) {

		super.setParameter(param);

		if (!(param instanceof JSONObject)) {
			throw new RuntimeException("不是JsonObject格式的参数");
		}

		System.out.println("开始解析配置读文件");
		JSONObject object = (JSONObject) param;
		/* 初始化药品信息 */
		System.out.println("解析查询知识库数据");
		String path = object.getString("查询知识库");
		if (HQTools.isEmpty(path)) {
			throw new RuntimeException("参数'查询知识库'不能为空");
		}

		try {
			ReadExcelMedicine medicineTools = new ReadExcelMedicine(path);
			JSONObject json = medicineTools.getMappingData();
			// An empty mapping aborts setup; the catch below rethrows it wrapped in another
			// RuntimeException.
			if (json.isEmpty()) {
				throw new RuntimeException("查询知识库没有时间映射表和剂量映射表:" + path);
			}

			mDateConvert = json.getJSONObject("时间映射");
			mDoseConvert = json.getJSONObject("剂量映射");

			// Either map may be missing. getRegexByConvert then yields a never-matching pattern,
			// so no units are found and formulas see an empty T or U.
			dateRegex = getRegexByConvert(mDateConvert);
			doseRegex = getRegexByConvert(mDoseConvert);

		} catch (Exception e) {
			throw new RuntimeException(e);
		}

	}

	/**
	 * Keys are joined unescaped, so each key acts as a regex fragment; keys 天 and 周 give (天|周).
	 */
	private String getRegexByConvert(JSONObject covert) {

		if (HQTools.isJsonObjectEmpty(covert)) {
			return "(?!)";// 没有映射时不匹配任何单位
		}

		String regex = "(";
		Iterator<String> keys = covert.keySet().iterator();
		if (keys.hasNext()) {
			regex += keys.next();
		}
		while (keys.hasNext()) {
			regex += "|";// 或判断
			regex += keys.next();
		}
		regex += ")";

		return regex;
	}

	@Override
	public void clean(JSONObject object) {
		double time = cleanTime(object);
		// Zero stands for a missing input or no result, so nothing is written rather than storing
		// 0.
		if (time != 0) {
			object.put("清洗所得时间", time);
		}

		double dose = cleanDose(object);
		if (dose != 0) {
			object.put("清洗所得剂量", dose);
		}
	}

	protected int index = 0;

	/**
	 * 清洗时间
	 */
	@SuppressWarnings("deprecation")
	public double cleanTime(JSONObject object) {

		String rule = object.getString("时间匹配原则");
		String formula = object.getString("时间计算表达式");
		String src = object.getString("备注");// 原始数据

		// A missing rule gets a placeholder, so an absent rule alone never stops the calculation.
		if (rule == null) {
			rule = "rule";
		}

		if (HQTools.isEmpty(rule) || HQTools.isEmpty(formula) || HQTools.isEmpty(src)) {
			return 0;
		}

		if (formula.contains("J")) {// 说明此时的时间是dateTime 形式

			double day = 0;

			// Ranges such as 11月14日到15日 are counted first from their last two numbers (15-14+1 = 2
			// days). They are then cut out of the text so the general date patterns below do not
			// count them again.
			Pattern pattern = Pattern.compile("(\\d+年)?\\d+月\\d+日?\\S\\d+日");
			Matcher matcher = pattern.matcher(src);
			String v;
			while (matcher.find()) {
				v = matcher.group();
				day += getTimeLength(v);
				src = src.replace(v, "");
			}

			JSONArray array = new JSONArray();
			for (int i = 0; i < mDateRegexs.length; i++) {
				pattern = Pattern.compile(mDateRegexs[i]);
				matcher = pattern.matcher(src);
				while (matcher.find()) {
					v = matcher.group();
					v = checkDateFormat(v);
					array.add(v);
				}

				// Stops at the first pattern with matches, so all dates used from one text share
				// one shape.
				if (array.size() > 0) {
					break;
				}
			}

			// Matches are taken as (start, end) pairs; an odd trailing date is ignored.
			for (int i = 0; i < array.size(); i += 2) {
				if (i + 1 < array.size()) {
					String min = array.getString(i);
					String max = array.getString(i + 1);
					int cc = min.length() - max.length();

					// A shorter end borrows the start's leading part: 21.11.14 and 15 give
					// 21.11.15. Two bare days such as 14 and 15 are counted directly as 15-14+1 =
					// 2.
					if (cc > 0) {
						max = min.substring(0, cc) + max;
					} else if (cc == 0 && min.length() == 2) {
						day += Integer.valueOf(max) - Integer.valueOf(min) + 1;
						continue;
					}

					// Both dates are parsed with the same inferred pattern. For example, 08.25 to
					// 08.31 is 6 days of milliseconds, plus 1 to count both ends, giving 7.
					long c = getDateTime(max) - getDateTime(min);
					day += c / 86400000 + 1;// 除以单位天
				}
			}

			return day;

		} else {

			// Formula path: N holds every integer, T the ratio of each time-unit word, and S each
			// Chinese numeral as an integer. No J entry is built here.
			JSONObject data = new JSONObject();

			String types[] = { "N", "T", "S" };
			String regexs[] = { "\\d+", dateRegex, "[一二三四五六七八九十]+" };
			for (int i = 0; i < types.length; i++) {
				String type = types[i];
				JSONArray array = findTimeData(type, regexs[i], src);
				data.put(type, array);
			}

			JSONArray s = data.getJSONArray("S");
			JSONArray n = data.getJSONArray("N");
			JSONArray j = data.getJSONArray("J");
			JSONArray t = data.getJSONArray("T");

			// The formula becomes the body of a script function, so it refers to the arrays by
			// these four parameter names.
			String function = "function(S,N,J,T){";
			function += "return " + formula + ";}";

			Object obj = JSScriptEngine.getInstance().callFunction(function, s, n, j, t);

			if (obj == null) {
				return 0;
			}

			// Integer results are widened; any other result is cast to Double.
			if (obj instanceof Integer) {
				return (int) obj;
			}

			return (double) obj;
		}
	}

	/**
	 * 按类型查找时间相关的数据
	 */
	public JSONArray findTimeData(String type, String regex, String src) {

		// 两 is rewritten to 二 so it is read as the numeral two.
		if ("S".equals(type)) {// 包括s，两都是 一个的
			src = src.replace("两", "二");
		}

		JSONArray array = new JSONArray();
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(src);
		String v;
		while (matcher.find()) {
			v = matcher.group();
			if ("T".equals(type)) {
				// A unit absent from the map, or mapped to 0, counts with ratio 1.
				double ratio = mDateConvert.getDoubleValue(v);
				if (ratio == 0) {
					ratio = 1;// 说明此时的value没有在T里面，默认给1
				}
				array.add(ratio);
			} else if ("S".equals(type)) {
				int num = Tools.chineseNumber2Int(v);
				array.add(num);
			} else if ("N".equals(type)) {
				array.add(Integer.valueOf(v));
			}
		}

		return array;

	}

	/**
	 * Chooses the parse pattern from the separator and the number of parts: 08.25 uses MM.dd and
	 * 2021.08.25 uses yyyy.MM.dd. Dates without a year fall in the formatter's default year, which
	 * cancels out when two such dates are subtracted. Unparseable input returns 0.
	 */
	@SuppressWarnings("deprecation")
	public long getDateTime(String date) {

		String format = null;

		if (date.contains(".")) {
			int len = date.split("\\.").length;
			if (len == 2) {
				format = "MM.dd";
			} else {
				format = "yyyy.MM.dd";
			}

		} else if (date.contains("-")) {
			int len = date.split("-").length;
			if (len == 2) {
				format = "MM-dd";
			} else {
				format = "yyyy-MM-dd";
			}

		} else if (date.contains("年")) {
			format = "yyyy年MM月dd日";
		} else {
			format = "MM月dd日";
		}

		SimpleDateFormat smp = new SimpleDateFormat(format);
		try {
			Date d;

			d = smp.parse(date);

			if (d == null) {
				return 0;
			}

			return d.getTime();

		} catch (ParseException e) {

			e.printStackTrace();
		}

		return 0;

	}

	/**
	 * Normalizes a matched date to dot-separated, zero-padded parts so getDateTime can parse it
	 * and cleanTime can compare lengths. 11-5 gives 11.05, 21年8月3日 gives 21.08.03, and 15日 gives
	 * 15.
	 */
	private String checkDateFormat(String date) {
		// 需要正常返回

		if (HQTools.isEmpty(date)) {
			return "";
		}

		if (date.contains("-")) {
			date = date.replace("-", ".");
		} else {
			date = date.replace("年", ".");
			date = date.replace("月", ".");
			date = date.replace("日", "");
		}

		String ds[] = date.split("\\.");
		if (ds == null || ds.length == 0) {
			return date;
		}

		String str = "";
		for (int i = 0; i < ds.length; i++) {
			String d = ds[i];
			if (d.length() == 1) {
				d = "0" + d;
			}
			if (i != 0) {
				str += ".";
			}
			str += d;
		}

		return str;

	}

	/**
	 * 由最后两个数字计算区间的天数（含首尾）
	 */
	private int getTimeLength(String str) {
		if (str == null) {
			return 0;
		}

		int index = -1;
		ArrayList<Integer> list = new ArrayList<>();
		Pattern pattern = Pattern.compile("\\d+");
		Matcher matcher = pattern.matcher(str);
		String v;
		while (matcher.find()) {
			index++;
			v = matcher.group();
			list.add(Integer.valueOf(v));
		}

		// Uses only the last two numbers, so 11月14日到15日 yields 15-14+1 = 2. The calling pattern
		// always supplies at least two numbers.
		return list.get(index) - list.get(index - 1) + 1;
	}

	/**
	 * 清洗剂量
	 */
	private double cleanDose(JSONObject object) {

		String formula = object.getString("剂量计算表达式");
		String src = object.getString("剂量");// 原始数据

		if (HQTools.isEmpty(formula) || HQTools.isEmpty(src)) {
			return 0;
		}

		// Width normalization comes first so full-width digits and letters match the patterns
		// below.
		src = HQTools.full2Half(src);// 转成半角的字符
		/* 转mg,防止u的存在 */
		src = src.replace("㎎", "mg");

		// Unit ratios are collected before Chinese digits are replaced, in the order the units
		// appear in the text.
		JSONArray u = new JSONArray();
		Pattern pattern = Pattern.compile(doseRegex);
		Matcher matcher = pattern.matcher(src);
		String v;
		while (matcher.find()) {
			v = matcher.group();
			double ratio = mDoseConvert.getDoubleValue(v);
			if (ratio == 0) {
				ratio = 1;// 说明此时的value没有在剂量映射里面，默认给1
			}
			u.add(ratio);
		}

		// Single Chinese digits become Arabic digits so they are picked up into N below.
		src = src.replace("一", "1");
		src = src.replace("二", "2");
		src = src.replace("三", "3");
		src = src.replace("四", "4");
		src = src.replace("五", "5");
		src = src.replace("六", "6");
		src = src.replace("七", "7");
		src = src.replace("八", "8");
		src = src.replace("九", "9");
		src = src.replace("两", "2");

		JSONArray n = new JSONArray();
		// Decimals are kept: 2.5mg gives 2.5, and unit letters contribute nothing to N.
		pattern = Pattern.compile("(\\d+\\.)?\\d+");
		matcher = pattern.matcher(src);
		while (matcher.find()) {
			v = matcher.group();
			Double d = Double.valueOf(v);
			n.add(d);
		}

		String function = "function(N,U){";
		function += "return " + formula + ";}";

		Object obj = JSScriptEngine.getInstance().callFunction(function, n, u);

		if (obj == null) {

			System.out.println("计算剂量错误:" + src);
			return 0;
		}

		// The absolute value is returned, so a formula such as N[1]-N[0] gives the same dose
		// whichever order the numbers appear in.
		if (obj instanceof Integer) {
			return Math.abs((int) obj);
		}

		return Math.abs((double) obj);

	}

}
