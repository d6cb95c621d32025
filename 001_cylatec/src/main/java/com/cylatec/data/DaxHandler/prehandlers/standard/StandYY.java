/*
 * Standardizes one medication record. initConfigData loads six lookup tables from named sheet
 * readers and throws if any of them ends up empty. calculate maps name, route, frequency, duration
 * and dose unit through those tables, keeps each original under a "_原" key, and raises DQC
 * whenever a lookup misses. It looks up the dose value in the dose table, which can also supply a
 * fallback unit, and may scale it by the per-spec dose. Last, it computes total dose as dose ×
 * times per day × days, formats it with up to two decimals and appends the unit.
 */
package com.cylatec.data.DaxHandler.prehandlers.standard;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.reader.DSExcelReader;
import com.cylatec.data.DaX.reader.DSReader;
import com.cylatec.data.DaxHandler.check.Data;
import com.cylatec.data.DaxHandler.tools.HQTools;
import com.cylatec.data.DaxHandler.tools.NumberValidationUtils;
import com.cylatec.data.DaxHandler.tools.excel.ExcelTools;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

public class StandYY extends Standard {
	
	/**
	 * Matches an optional integer part with a dot followed by digits, such as "12" or "2.5"; a
	 * sign is not matched, so "-3" yields "3".
	 */
	private String mRegNum = "(\\d+\\.)?\\d+";

	private JSONObject mSDName;
	private JSONObject mSDFangshi;
	private JSONObject mSDPinci;
	private JSONObject mSDCXShiJian;
	private JSONObject mSDJLDanwei;
	private JSONObject mSDJiLiang;
	/**
	 * Holds each time word as a fraction of a day. Lookups use the text left after removing the
	 * number, so it must match a key exactly; for example "2周" becomes "周", which gives 7.
	 */
	private JSONObject mDayMapping;
	/**
	 * Drops trailing zeros and keeps at most two decimals, so 42.0 prints as "42" and 1.5 as
	 * "1.5".
	 */
	private DecimalFormat mDecimalFormat = new DecimalFormat("#.##");

	public StandYY(String type) {
		super(type);

		// 设置转换天数的匹配数据
		mDayMapping = new JSONObject();
		mDayMapping.put("天", 1.0d);
		mDayMapping.put("日", 1.0d);
		mDayMapping.put("周", 7.0d);
		mDayMapping.put("月", 30.0d);
		mDayMapping.put("年", 365.0d);
		mDayMapping.put("小时", 1.0d / 24.0d);
		mDayMapping.put("分钟", 1.0d / (24.0d * 60.0d));
		mDayMapping.put("秒", 1.0d / (24.0d * 3600.0d));

		mNoAnchors = (JSONObject) Data.getJSON("/表型禁用锚点/用药.json");
		if (HQTools.isEmpty(mNoAnchors)) {
			throw new RuntimeException("禁用锚点数据为空");
		}

	}
	
	@Override
	public void initConfigData(JSONObject params) {
		super.initConfigData(params);

		Hashtable<String, DSReader> readerMap = mHandler.getMultiQueryReaders();
		DSExcelReader reader = null;
		
		// 用药名称标准化表
		reader = (DSExcelReader) readerMap.get("用药名称");
		mSDName = initReader(reader, "用药", "通用名(拆除剂型)");
		if (mSDName.isEmpty()) {
			throw new RuntimeException("加载用药名称标准化表出错");
		}
		
		// 方式标准化表
		reader = (DSExcelReader) readerMap.get("方式");
		mSDFangshi = initReader(reader, "用药方式", "标准化");
		if (mSDFangshi.isEmpty()) {
			throw new RuntimeException("加载用药方式标准化表出错");
		}
		
		// 频次标准化表
		reader = (DSExcelReader) readerMap.get("频次");
		mSDPinci = initReader(reader, "频次", "标准化");
		if (mSDPinci.isEmpty()) {
			throw new RuntimeException("加载用药频次标准化表出错");
		}
		
		// 持续时间标准化表
		reader = (DSExcelReader) readerMap.get("持续时间");
		mSDCXShiJian = initReader(reader, "用药持续时间", "标准化");
		if (mSDCXShiJian.isEmpty()) {
			throw new RuntimeException("加载用药持续时间标准化表出错");
		}
		
		// 剂量单位标准化表
		reader = (DSExcelReader) readerMap.get("剂量单位");
		mSDJLDanwei = initReader(reader, "剂量单位", "标准化");
		if (mSDJLDanwei.isEmpty()) {
			throw new RuntimeException("加载用药剂量单位标准化表出错");
		}
		
		// 剂量标准化表
		mSDJiLiang = new JSONObject();
		reader = (DSExcelReader) readerMap.get("剂量");
		if (reader != null) {
			JSONArray array = reader.getAllDocument();
			for (int i = 0; i < array.size(); i++) {
				JSONObject obj = array.getJSONObject(i);
				String key = obj.getString("剂量数值");
				Object value = obj.get("标准化");

				if (HQTools.isEmpty(key) || value == null) {
					continue;
				}
				
				JSONObject one = new JSONObject();
				one.put("number", value);

				String unit = obj.getString("剂量单位");
				if (!HQTools.isEmpty(unit)) {
					one.put("unit", unit);
				}
				
				mSDJiLiang.put(key, one);
			}
		}
		if (mSDJiLiang.isEmpty()) {
			throw new RuntimeException("加载用药剂量标准化表出错");
		}

	}
	
	private JSONObject initReader(DSExcelReader reader, String keyTitle, String valueTitle) {
		JSONObject data = new JSONObject();
		if (reader == null) {
			return data;
		}
		
		JSONArray array = reader.getAllDocument();
		for (int i = 0; i < array.size(); i++) {
			JSONObject obj = array.getJSONObject(i);
			String key = obj.getString(keyTitle);
			String value = obj.getString(valueTitle);

			if (HQTools.isEmpty(key) || HQTools.isEmpty(value)) {
				continue;
			}
			
			data.put(key, value);
		}
		return data;
	}
	
	@Override
	public JSONObject calculate(JSONObject object) {
		JSONObject standard = new JSONObject();
		standard.put("需要DQC", false);
		
		// 用药名称
		mapping(object.getString("用药"), 
				standard, mSDName, 
				"通用名", null);
		
		// 用药方式
		mapping(object.getString("用药方式"), 
				standard, mSDFangshi,
				"用药方式", null);

		// 频次
		mapping(object.getString("频次"), 
				standard, mSDPinci,
				"用药频次", null);

		// 持续时间
		mapping(object.getString("用药持续时间"), 
				standard, mSDCXShiJian,
				"用药持续时间", null);
		
		// 用药时间
		standard.put("用药时间", object.getString("时间"));
		standard.put("用药时间_原", object.getString("时间"));
		
		// 时间状态
		standard.put("时间状态", object.getString("模糊时间类型"));
		standard.put("时间状态_原", object.getString("模糊时间类型"));
		
		// 总剂量
		standard.put("总剂量_原", "");

		// 用药剂量
		String jiliang = object.getString("剂量");
		// Null becomes "" so the "_原" keys always hold strings.
		if (jiliang == null) {
			jiliang = "";
		}
		standard.put("用药剂量_原", jiliang);
		
		// 用药剂量单位
		String unit = object.getString("剂量单位");
		if (unit == null) {
			unit = "";
		}
		standard.put("用药剂量单位_原", unit);
		// An empty unit yields "" without raising DQC, which lets the dose table supply a unit
		// further down.
		standard.put("用药剂量单位", getStandardUnit(standard, unit));
		
		// 用药剂量数值
		String jlShuzhi = object.getString("剂量数值");
		if (!HQTools.isEmpty(jlShuzhi)){
			standard.put("用药剂量数值_原", jlShuzhi);
			
			// The key is the raw 剂量数值 text. On a miss the raw text is kept and DQC is raised.
			JSONObject one = mSDJiLiang.getJSONObject(jlShuzhi);
			if (one == null) {
				setDQCValue(standard, true);
				standard.put("用药剂量数值", jlShuzhi);
			} else {
				Object number = one.get("number");
				if (number == null) {
					number = jlShuzhi;
				}
				standard.put("用药剂量数值", number);
				
				// 如果用药剂量单位标准化是空的，并且剂量标准化表中有数据，就标准化用药剂量单位
				if ("".equals(standard.getString("用药剂量单位"))) {
					String munit = one.getString("unit");
					if (munit != null) {
						standard.put("用药剂量单位", getStandardUnit(standard, munit));
					}
				}
			
				// 单规格剂量
				String dggjl = object.getString("单规格剂量");
				// Expects a form such as "0.25g/片" and applies only when the part after "/" equals
				// the current unit. For example, with dose 2 and unit 片: num is "0.25", n = 2 ×
				// 0.25 = 0.5, and the unit becomes "g".
				if (!HQTools.isEmpty(dggjl)) {
					String[] dgs = dggjl.split("/");
					if (dgs.length == 2 && dgs[1].equals(standard.getString("用药剂量单位"))) {
						String num = findNumber(dgs[0]);
						if (num != null) {
							try {
								// getFloatValue throws on a non-numeric dose; the catch then
								// leaves the dose and unit unchanged.
								float n = standard.getFloatValue("用药剂量数值") * Float.valueOf(num);
								// A product of zero or less leaves the dose and unit as they were.
								if (n > 0) {
									standard.put("用药剂量数值", n);
									String dw = dgs[0].substring(num.length());
									if (!HQTools.isEmpty(dw)) {
										standard.put("用药剂量单位", dw);
									}
								}
							} catch (Exception e) {
								System.out.println("数据转换异常:" + standard.getString("用药剂量数值"));
							}
						}
					}
				}
			}
			
		} else {
			// Without a dose value both keys are empty, so getTotalJL returns "".
			standard.put("用药剂量数值", "");
			standard.put("用药剂量数值_原", "");
		}
		
		// 总剂量
		unit = standard.getString("用药剂量单位");
		String number = standard.getString("用药剂量数值");
		String pinci = standard.getString("用药频次");
		String cxsj = standard.getString("用药持续时间");
		// Example: number "2", frequency "3次/日" and duration "7天" give 2 × 3 × 7 = 42, which
		// becomes "42"; with unit "mg" the result is "42mg".
		String total = getTotalJL(number, pinci, cxsj);
		if (!"".equals(total) && !"".equals(unit)) {
			total += unit;
		}
		standard.put("总剂量", total);
		
		return standard;
	}
	
	/**
	 * 通用的映射方法，把一个现在的字段通过映射表映射成新的标准化字段
	 * 
	 * @param srcValue
	 *            需要映射的字段值
	 * @param standard
	 *            新的JSONObject
	 * @param mapping
	 *            映射表
	 * @param newTitle
	 *            新的映射字段名称
	 * @param pendings
	 *            Pending表中要描的字段
	 */
	public void mapping(String srcValue, JSONObject standard, JSONObject mapping, String newTitle, ArrayList<String> pendings) {
		// An empty source gives an empty pair and no DQC. A value missing from the table is kept
		// raw and raises DQC.
		if (!HQTools.isEmpty(srcValue)) {
			standard.put(newTitle + "_原", srcValue);

			String mapdata = mapping.getString(srcValue);
			if (mapdata != null) {
				srcValue = mapdata;
			} else {
				setDQCValue(standard, true);
			}
			standard.put(newTitle, srcValue);
		} else {
			standard.put(newTitle + "_原", "");
			standard.put(newTitle, "");
		}
	}
	
	/**
	 * 获取根据标准表转换后的剂量单位
	 */
	private String getStandardUnit(JSONObject standard, String unit) {
		
		// An unmapped unit is returned unchanged and raises DQC; an empty unit raises nothing.
		if (HQTools.isEmpty(unit)) {
			return "";
		}
		
		String tu = mSDJLDanwei.getString(unit);
		if (tu == null) {
			setDQCValue(standard, true);
			tu = unit;
		}
		
		return tu;
	}
	
	/**
	 * 总剂量 = 剂量数值 * 每天次数 * 持续天数，无法计算时返回空串
	 */
	private String getTotalJL(String number, String pinci, String cxsj) {

		// Any empty input, an unparsable dose, or a zero frequency or duration gives "" instead of
		// a partial number.
		if (HQTools.isEmpty(number) || HQTools.isEmpty(pinci) || HQTools.isEmpty(cxsj)) {
			return "";
		}

		float jl = 0.0f;
		if (!NumberValidationUtils.isRealNumber(number)) {
			return "";
		} else {
			jl = Float.valueOf(number);
		}

		float pc = tranPinCi(pinci);
		if (pc == 0.0f) {
			return "";
		}

		float chixusj = getChiXuShiJian(cxsj);
		if (chixusj == 0.0f) {
			return "";
		}
		
		// 总剂量
		float f = jl * pc * chixusj;
		return mDecimalFormat.format(f);
	}
	
	/**
	 * 把频次格式转换成天单位的数值
	 * 例:12次/日 -> 12
	 * 	  49次/周 -> 7
	 *    1次/月 -> 1 / 30
	 */
	private float tranPinCi(String pinci) {
		
		// Needs exactly one "/". For example, "3次/2天" gives t = "3" and day = 2, so 1.5 times per
		// day.
		String[] ds = pinci.split("/");
		if (ds.length != 2) {
			return 0.0f;
		}
		
		float time = 0.0f;
		String t = ds[0].replace("次", "");
		if (NumberValidationUtils.isRealNumber(t)) {
			time = Float.valueOf(t);
		}
		// A count that does not parse stays 0 and rejects the whole frequency.
		if (time == 0.0f) {
			return 0.0f;
		}
		
		// An unknown time word reads as 0 from mDayMapping, which makes this return 0.
		float day = tranDate2Day(ds[1]);
		if (day == 0.0f) {
			return 0.0f;
		}
		return time / day;
	}
	
	/**
	 * 把日期转换成天单位的数值
	 * 例:天 -> 1
	 * 	  2天 -> 2
	 *    周 -> 7
	 */
	private float tranDate2Day(String date) {

		// With no number the factor stays 1, so "周" gives 7.
		float number = 1.0f;
		Pattern pattern = Pattern.compile(mRegNum);
		Matcher matcher = pattern.matcher(date);
		String num = null;
		if (matcher.find()) {
			num = matcher.group();
			number = Float.valueOf(num);
		} 
		// Only the first number is used, and replace removes every occurrence of its digits before
		// the time-word lookup.
		String dstr = num == null ? date : date.replace(num, "");
		float d = mDayMapping.getFloatValue(dstr);
		return number * d;
	}
	
	/**
	 * 把持续时间转换成天数，只有恰好含一个数值时才计算，否则返回0
	 */
	private float getChiXuShiJian(String date) {
		
		float number = 1.0f;
		Pattern pattern = Pattern.compile(mRegNum);
		Matcher matcher = pattern.matcher(date);
		String num = null;
		int count = 0;
		// Counts every number, so a range such as "1-2周" matches twice and gives 0 days, which
		// means no total is computed.
		while (matcher.find()) {
			count++;
			num = matcher.group();
			number = Float.valueOf(num);
		}
		
		float day = 0.0f;
		if (count == 1) {
			// Since count is 1, num is non-null here; for example "7天" gives 7 × 1 = 7.
			String dstr = num == null ? date : date.replace(num, "");
			float d = mDayMapping.getFloatValue(dstr);
			day = number * d;
		}
		
		return day;
	}
	
	/**
	 * Returns the first numeric run in the text, or null when there is none.
	 */
	private String findNumber(String data) {
		Pattern pattern = Pattern.compile(mRegNum);
		Matcher matcher = pattern.matcher(data);
		String num = null;
		if (matcher.find()) {
			num = matcher.group();
			return num;
		}
		
		return null;
	}
	
	/**
	 * Reads column 0 of the "Pending" sheet and skips its first row as a header. Returns an empty
	 * list when the reader or the sheet is absent.
	 */
	protected ArrayList<String> initPending(DSExcelReader reader) {
		ArrayList<String> pendings = new ArrayList<String>();
		if (reader == null) {
			return pendings;
		}

		Sheet sheet = reader.getWbs().getSheet("Pending");
		if (sheet == null) {
			return pendings;
		}

		Iterator<Row> rows = sheet.rowIterator();
		if (rows.hasNext()) {
			rows.next();
		}

		while (rows.hasNext()) {
			Row row = rows.next();
			Cell cell = row.getCell(0);
			String result = ExcelTools.getCellValue(cell).toString();
			pendings.add(result);
		}

		return pendings;
	}
}
