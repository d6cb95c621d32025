/*
 * Checks one row of data against JSON rule trees and reports, for each output key, the names of
 * the rules that matched. runHql goes through each key's named rules. A rule is either a literal
 * Boolean or an object passed to runFirstHql, which handles and/or groups, JS calls, "define"
 * blocks and field lookups, and hands each field's operator object to runOneHql. Expressions in
 * keys and operands are resolved by getResult: "$" reads the current row, ">$" and bracket forms
 * query groups through CheckData, and "@" reads Data arrays. The instance holds state between
 * calls: the row, the define map used by JS calls, and conditionValueHashmap, which records
 * resolved values for debug output. runHql must run before runFirstHql or runOneHql is called
 * directly, because it creates the map that setHashMap writes to.
 */
package com.cylatec.data.DaxHandler.check;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.utils.script.JSScriptEngine;
import com.cylatec.data.DaxHandler.tools.HQTools;
import com.cylatec.data.DaxHandler.tools.HqlConstans;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.StringTokenizer;

public class Hql {

	/**
	 * Source of group queries, database checks and the document count used by getResult, runOneHql
	 * and "define".
	 */
	private CheckData mCheckData;
	/**
	 * Row being checked; every "$" expression reads its fields from here.
	 */
	private JSONObject oneLineData;
	/**
	 * Resolved copy of the last "define" block evaluated, passed to each JS call; a rule with no
	 * define of its own sees the previous one.
	 */
	private JSONObject define;
	private boolean isDebug = false;
	/**
	 * Maps each resolved expression to its value, and each rule object to its outcome;
	 * printDebugStr reads from it.
	 */
	private HashMap<Object, Object> conditionValueHashmap;
	/**
	 * Debug prefix holding the current field key, extended while runOneHql descends into size or
	 * distinct.
	 */
	private String debugKeystr = "";
	private String debugResultstr = "";
	/**
	 * Keys printed by printDebugStr at the end of each runHql.
	 */
	private String[] debugStrs;
	/**
	 * When true, a key reports only the first matching rule name instead of a comma-joined list.
	 */
	private boolean onlyCode = false;

	/**
	 * Either constructor may be used; runHql replaces oneLineData on every call anyway.
	 */
	public Hql(CheckData checkData, JSONObject oneLineData) {
		mCheckData = checkData;
		this.oneLineData = oneLineData;
	}

	public Hql(CheckData checkData) { 
		mCheckData = checkData;
	}

	public CheckData getmCheckData() {
		return mCheckData;
	}

	public void setmCheckData(CheckData mCheckData) {
		this.mCheckData = mCheckData;
	}

	public JSONObject getOneLineData() {
		return oneLineData;
	}

	public void setOneLineData(JSONObject oneLineData) {
		this.oneLineData = oneLineData;
	}

	/**
	 * Returns key -> matched rule names, joined by commas in keySet order, or "" when none match.
	 * Example: {"A":true,"B":false,"C":true} gives "A,C", and with "isOnlyCode":true it gives just
	 * the first match met.
	 */
	public JSONObject runHql(JSONObject object, JSONObject oneLineData) {

		// A fresh map per call keeps values recorded for an earlier row out of this row's debug
		// output.
		conditionValueHashmap = new HashMap<Object, Object>();

		this.oneLineData = oneLineData;

		JSONObject result = new JSONObject();

		Set<String> set = object.keySet();

		for (String key : set) {
			JSONObject ck = object.getJSONObject(key);

			Set<String> codeSet = ck.keySet();

			String code = "";
			
			// The flag is read again for every key, so one key's setting never carries over to the
			// next.
			Boolean isOnlyCode = ck.getBoolean("isOnlyCode");
			
			if(isOnlyCode != null){
				onlyCode = isOnlyCode;
			}else{
				onlyCode = false;
			}
			
			for (String codeName : codeSet) {
				
				// The flag entry sits among the rule names and is skipped without regard to case,
				// so it is never evaluated as a rule.
				if("isonlycode".equals(codeName.toLowerCase())){
					continue;
				}
				
				Object rule = ck.get(codeName);
				
				boolean isRight = false;
				if (rule instanceof Boolean) {
					isRight = (boolean) rule;
				} else {
					// A rule that is not a Boolean must be a JSONObject, or the cast throws; its
					// top-level keys are combined with AND.
					isRight = runFirstHql((JSONObject) rule, null, true);
				}

				if (!isRight) {
					continue;
				}

				if(onlyCode == true){
					code = codeName;
					break;
				} 
				
				if (code != "") {
					codeName = "," + codeName;
					code = code + codeName;
				} else {
					code = codeName;
				}

			}
			result.put(key, code);
		}

		printDebugStr(debugStrs);

		return result;
	}

	/**
	 * isRight starts at true for AND and false for OR. Each key replaces it with that key's own
	 * result, and the loop stops at the first false under AND or the first true under OR, so the
	 * value returned equals the AND/OR of the keys evaluated. An empty object returns false even
	 * under AND.
	 */
	public boolean runFirstHql(JSONObject object, Object condition, boolean isAnd) {

		boolean isRight = false;

		if (isAnd) {
			isRight = true;
		}

		Set<String> set = object.keySet();
		if (set.size() == 0) {
			return false;
		}

		for (String key : set) {

			if (key == null || "".equals(key)) {
				throw new RuntimeException("action不能为空" + key);
			}
			Object value = object.get(key);

			// or/and开头且不取字段值的键是逻辑组
			if (key.matches("!?or[^$]*")) {
				isRight = runFirstHql((JSONObject) value, condition, false);
			} else if (key.matches("!?and[^$]*")) {
				isRight = runFirstHql((JSONObject) value, condition, true);
			}
			// 运行JS脚本
			else if (key.equals("JS")) {
				String jsFunction = value.toString();
				// Calls the JS function named by the value, with define as its argument; a result
				// that is not a Boolean leaves isRight unchanged.
				Object jsResult = JSScriptEngine.getInstance().callFunction(jsFunction, define);

				if (jsResult instanceof Boolean)
					isRight = (boolean) jsResult;
			}
			// 进行基础变量定义
			else if (key.equals("define")) {
				define = ((JSONObject) value).clone();// 取值放在副本里, 规则本身每行重新取

				Set<String> defineSet = define.keySet();
				for (String defineKey : defineSet) {

					Object defineObj = define.get(defineKey);
					if (defineObj instanceof String) {

						// "COUNT_RID" becomes the number of documents; strings holding "@" or "$"
						// are resolved through getResult; any other value stays literal.
						if ("COUNT_RID".equals(defineObj)) {
							define.put(defineKey, mCheckData.getAllDocument().size());
						} else if (((String) defineObj).contains("@") || ((String) defineObj).contains("$")) {
							define.put(defineKey, getResult(defineObj));
						}
					}
				}

			}

			else {

				this.debugKeystr = key;
				// A leading "!" is stripped before the lookup and applied after evaluation; the
				// resolved value becomes the condition that the operator object tests.
				Object obj = getResult(key.startsWith("!") ? key.substring(1) : key);
				this.debugResultstr = obj.toString();

				condition = obj;

				isRight = runOneHql((JSONObject) value, condition, isAnd);

			}

			// Negation applies to every kind of key, including groups and JS; a define key leaves
			// isRight as it was, so "!define" flips it.
			if (key.startsWith("!")) {

				isRight = !isRight;
			}

			setHashMap(object, isRight);
			// Short-circuit: under AND stop at the first failure, under OR stop at the first
			// success.
			if ((!isAnd && isRight) || (isAnd && !isRight)) {
				break;
			}
		}

		return isRight;
	}

	/**
	 * Each key is an operator applied to condition, with the value as its operand, combined by
	 * AND/OR the same way as in runFirstHql. Underscores are removed from the key, so "eq_1" and
	 * "eq_2" both run eq. Example: condition "30" with {"gt":"18","lt_":"65"} gives 30>18 and
	 * 30<65, so true under AND.
	 */
	public boolean runOneHql(JSONObject object, Object condition, boolean isAnd) {

		boolean isRight = false;
		Set<String> set = object.keySet();

		if (isAnd) {
			isRight = true;
		}

		if (set.size() == 0) {
			return false;
		}

		for (String rawKey : set) {

			// An underscore in the key forces the operand to be resolved; without one, only
			// strings holding "@" are resolved, so "$age" is compared as the literal text.
			boolean isSpeicel = haveChart(rawKey, "_");// 判断是否是特殊值
			Object obj = object.get(rawKey);

			String key = removeChart(rawKey, "_");
			Object resultObj = getResult(obj);

			if (isSpeicel) {
				resultObj = getResult(obj);
			} else if (obj instanceof String && obj.toString().contains("@")) {
				resultObj = getResult(obj.toString());
			} else {
				resultObj = obj;
			}

			String mDebugResultstr = debugResultstr + rawKey;
			String mDebugKeyStr = debugKeystr + rawKey;

			if (key == null || "".equals(key)) {
				throw new RuntimeException("action不能为空" + key);
			} else if ("size".equals(key)) {

				// size and distinct change the condition and evaluate the nested operator object
				// against it; e.g. {"size":{"gt":"2"}} on a three-element array tests 3>2.
				if (!(condition instanceof JSONArray)) {
					throw new RuntimeException("size之前应该是个数组：" + condition);
				}

				Object size = ((JSONArray) condition).size();

				String mDebugResultstr1 = mDebugResultstr + "=" + size;
				setHashMap(mDebugKeyStr, mDebugResultstr1);

				// The outer debug prefixes are saved and restored so that keys after the nested
				// call are recorded under their own prefixes.
				String mTmpDebugKey = debugKeystr;
				String mTmpDebugR = debugResultstr;

				this.debugResultstr = debugResultstr + rawKey;
				this.debugKeystr = debugKeystr + rawKey;

				isRight = runOneHql(object.getJSONObject(key), size, isAnd);

				this.debugKeystr = mTmpDebugKey;
				this.debugResultstr = mTmpDebugR;

			} else if ("distinct".equals(key)) {

				if (!(condition instanceof JSONArray)) {
					throw new RuntimeException("HQL_DISTINCT：" + condition);
				}

				String mDebugResultstr1 = mDebugKeyStr + "=" + (HQTools.distinct(condition));
				setHashMap(mDebugKeyStr, mDebugResultstr1);

				String mTmpDebugKey = debugKeystr;
				String mTmpDebugR = debugResultstr;

				this.debugResultstr = debugResultstr + rawKey;
				this.debugKeystr = debugKeystr + rawKey;

				isRight = runOneHql(object.getJSONObject(key), HQTools.distinct(condition), isAnd);

				this.debugKeystr = mTmpDebugKey;
				this.debugResultstr = mTmpDebugR;

			} else if ("gt".equals(key)) {
				// Both sides are parsed as floats, so a value that is not numeric throws
				// NumberFormatException; "10" gt "9.5" is true.
				Float size = Float.parseFloat(condition.toString());
				isRight = (size > Float.parseFloat(resultObj.toString()));
			} else if ("lt".equals(key)) {
				Float size = Float.parseFloat(condition.toString());
				isRight = (size < Float.parseFloat(resultObj.toString()));
			} else if ("ne".equals(key)) {
				isRight = HQTools.ne(condition, resultObj);
			} else if ("eq".equals(key)) {
				isRight = HQTools.eq(condition, resultObj);
			} else if ("veq".equals(key)) {
				isRight = HQTools.veq(condition, resultObj.toString());
			} else if ("vne".equals(key)) {
				isRight = HQTools.vneq(condition, resultObj.toString());
			} else if ("all".equals(key)) {
				isRight = HQTools.all(resultObj, condition);
			} else if ("notall".equals(key)) {
				isRight = HQTools.notall(resultObj, condition);
			} else if ("allnot".equals(key)) {
				isRight = HQTools.allnot(resultObj, condition);
			} else if ("belongTo".equals(key)) {
				// belongTo and re do not set isRight; they replace condition with a transformed
				// value that later keys in this object then test.
				condition = HQTools.belongTo(condition, resultObj);
				mDebugResultstr = mDebugResultstr + getResult(object.get(rawKey)) + "=" + condition;
				mDebugKeyStr = mDebugKeyStr + object.get(rawKey);
				setHashMap(mDebugKeyStr, mDebugResultstr);
			} else if ("re".equals(key)) {
				condition = HQTools.re(resultObj, condition);
				mDebugResultstr = mDebugResultstr + getResult(object.get(rawKey)) + "=" + condition;
				mDebugKeyStr = mDebugKeyStr + object.get(rawKey);
				setHashMap(mDebugKeyStr, mDebugResultstr);
			} else if ("in".equals(key)) {
				isRight = HQTools.in(condition, resultObj);
			} else if ("nin".equals(key)) {
				isRight = HQTools.nin(condition, resultObj);
			} else if ("ane".equals(key)) {
				isRight = HQTools.ane(condition, resultObj);
			} else if ("aalleq".equals(key)) {
				isRight = HQTools.aalleq(condition, resultObj);
			} else if ("aallne".equals(key)) {
				isRight = HQTools.aallne(condition, resultObj);
			} else if ("dlt".equals(key)) {
				isRight = HQTools.dlt(condition, resultObj, "yyyy-MM-dd HH:mm:ss");
			} else if ("dgt".equals(key)) {
				isRight = HQTools.dgt(condition, resultObj, "yyyy-MM-dd HH:mm:ss");
			} else if ("dformat".equals(key)) {
				isRight = HQTools.dateFormat(condition, "yyyy-MM-dd HH:mm:ss");
			} else if ("isNum".equals(key)) {
				isRight = HQTools.isNumber(condition);
			} else if ("isNotNum".equals(key)) {
				isRight = HQTools.isNotNumber(condition);
			} else if ("neInDB".equals(key)) {
				// checkInDB returns a code: neInDB passes on 1, notInDB on 0 and eqInDB on 2; the
				// operand must be a JSONArray.
				int type = mCheckData.checkInDB(condition.toString(), (JSONArray) resultObj, oneLineData);
				isRight = (type == 1);
			} else if ("notInDB".equals(key)) {
				int type = mCheckData.checkInDB(condition.toString(), (JSONArray) resultObj, oneLineData);
				isRight = (type == 0);
			} else if ("eqInDB".equals(key)) {
				int type = mCheckData.checkInDB(condition.toString(), (JSONArray) resultObj, oneLineData);
				isRight = (type == 2);
			} else {
				// Unknown operators fail at once rather than being ignored.
				throw new RuntimeException("未找到该语法：" + key);
			}

			// belongTo has already written its own debug entry above, so it skips this one.
			if ("belongTo".equals(key)) {
			} else {
				mDebugResultstr = mDebugResultstr + getResult(object.get(rawKey)) + "=" + isRight;
				mDebugKeyStr = mDebugKeyStr + object.get(rawKey);
			}
			setHashMap(mDebugKeyStr, mDebugResultstr);

			if (isDebug) {
			}

			setHashMap(object, isRight);
			// The same short-circuit rule as in runFirstHql.
			if ((!isAnd && isRight) || (isAnd && !isRight)) {
				break;
			}

		}

		return isRight;

	}

	/**
	 * All delimiter strings are joined into one set of characters; StringTokenizer splits on each
	 * single character and yields no empty tokens, and null input gives an empty list.
	 */
	private ArrayList<String> splitString(String string, boolean returnDelims, String... chartStr) {

		String splitChats = "";
		for (int i = 0; i < chartStr.length; i++) {
			splitChats += chartStr[i];
		}

		if (string == null) {
			string = "";
		}

		StringTokenizer token = new StringTokenizer(string, splitChats, returnDelims);
		ArrayList<String> array = new ArrayList<String>();

		while (token.hasMoreTokens()) {
			array.add(token.nextToken());
		}

		return array;
	}

	/**
	 * Splits on a separator of several characters; for one occurrence, "date#DFyyyy" gives
	 * ["date","yyyy"], and with no occurrence the list is empty.
	 */
	private ArrayList<String> splitStringByStr(String string, String chartStr) {

		ArrayList<String> array = new ArrayList<String>();

		int count = appearNumber(string, chartStr);

		for (int i = 0; i < count; i++) {

			String str = string.substring(0, string.indexOf(chartStr));

			array.add(str);
			string = string.substring(string.indexOf(chartStr), string.length());

			if (i == count - 1) {
				String str1 = string.substring(string.indexOf(chartStr) + chartStr.length(), string.length());
				array.add(str1);
			}

		}

		return array;
	}

	/**
	 * Same split, with the separator itself added after each leading piece when returnDelims is
	 * true.
	 */
	private ArrayList<String> splitStringByStr(String string, boolean returnDelims, String chartStr) { // 增加是否可返回分割符

		ArrayList<String> array = new ArrayList<String>();

		int count = appearNumber(string, chartStr);

		for (int i = 0; i < count; i++) {

			String str = string.substring(0, string.indexOf(chartStr));

			array.add(str);
			if (returnDelims) {
				array.add(chartStr);
			}

			string = string.substring(string.indexOf(chartStr), string.length());

			if (i == count - 1) {
				String str1 = string.substring(string.indexOf(chartStr) + chartStr.length(), string.length());
				array.add(str1);
			}

		}

		return array;
	}

	// 去除字符串中的指定字符
	private String removeChart(String string, String chartStr) {

		// Null input yields an empty string rather than null.
		if (string != null && chartStr != null) {
			return string.replace(chartStr, "");
		} else {
			return "";
		}

	}

	// 是否包含特定字符
	private boolean haveChart(String string, String chartStr) {

		if (string != null && chartStr != null) {
			return string.contains(chartStr);
		} else {
			return false;
		}

	}

	/**
	 * Counts matches that do not overlap: "aaaa" contains "aa" twice.
	 */
	private int appearNumber(String srcText, String findText) {

		int count = 0;
		int index = 0;
		while ((index = srcText.indexOf(findText, index)) != -1) {
			index = index + findText.length();
			count++;
		}
		return count;
	}

	// 将表达式解析为行内取值、分组查询结果或常量
	private Object getResult(Object obj) {
		Object object = null;
		if (obj instanceof String) {

			String key = (String) obj;

			// The number of tokens is used below to check the syntax of each expression form.
			ArrayList<String> strings = splitString(key, false, HqlConstans.CONDITION_PUNCS);

			if (key.startsWith("$")) {

				if (strings.size() != 1) {
					throw new RuntimeException("该语法错误" + key);
				}

				// With "+" or "-", the part before the sign names a date field of the row and the
				// rest is passed to addTime or subTime; a key containing "ICD-10" is read as a
				// plain field name.
				String keyStr = key.replace("$", "");

				if (keyStr.contains("+")) {

					String dateStr = oneLineData.getString(keyStr.substring(0, keyStr.indexOf("+")));
					object = HQTools.addTime(dateStr, keyStr.substring(keyStr.indexOf("+") + 1, keyStr.length()),
							"yyyy-MM-dd HH:mm:ss");
				} else if (key.contains("-") && !key.contains("ICD-10"))
				{
					object = HQTools.subTime(oneLineData.getString(keyStr.substring(0, keyStr.indexOf("-"))),
							keyStr.substring(keyStr.indexOf("-") + 1, keyStr.length()), "yyyy-MM-dd HH:mm:ss");
				} else if (key.contains("#"))// 按指定格式获取日期
				{
					// "field#DFpattern" formats the field's date with the given pattern; exactly
					// two pieces are required.
					ArrayList<String> strings2 = splitStringByStr(keyStr, "#DF");

					if (strings2.size() != 2) {
						throw new RuntimeException("该语法错误：" + key + "目前只支持#DF传日期格式");
					}

					object = HQTools.dateFormatStr(oneLineData.getString(strings2.get(0)), strings2.get(1));
				} else {
					object = oneLineData.getString(keyStr);
				}

				// Empty values become the literal "未提及", so comparisons receive a string instead
				// of null.
				if (HQTools.isNull(object)) {
					object = "未提及";
				}

			} else if (key.contains(">$")) {
				// Four tokens give group, type, value and target, and the group's value is taken
				// from the current row.
				if (!key.startsWith("[") && key.contains("[") && key.contains("]") && key.contains("=")) {

					if (strings.size() != 4) {
						throw new RuntimeException("该语法错误" + key);
					}

					String group = strings.get(0);
					String type = strings.get(1);
					String tValue = strings.get(2);

					String target = strings.get(3);

					String gpValue = oneLineData.getString(group);

					object = mCheckData.getArray(group, gpValue, type, tValue, target);

				} else if (key.startsWith("[") && key.contains("]") && key.contains("=")) {

					if (strings.size() != 3) {
						throw new RuntimeException("该语法错误" + key);
					}

					String group = strings.get(0);
					String gpValue = strings.get(1);
					String target = strings.get(2);

					// RID results have duplicates removed, keeping the order in which each value
					// first appears.
					if ("RID".equals(target)) {
						JSONArray array = mCheckData.getArray(group, gpValue, target);
						JSONArray array2 = new JSONArray();

						for (int i = 0; i < array.size(); i++) {
							String tmpStr = "";
							tmpStr = array.getString(i);
							boolean isIn = false;
							for (int j = 0; j < array2.size(); j++) {
								if (tmpStr.equals(array2.getString(j))) {
									isIn = true;
								}
							}
							if (!isIn) {
								array2.add(tmpStr);
							}
						}

						object = array2;
					} else {
						object = mCheckData.getArray(group, gpValue, target);
					}

				} else if (!key.contains("[") && !key.contains("]") && !key.contains("=")) {

					// This form needs at least two tokens, and the group field must be present on
					// the row, or it throws.
					if (strings.size() < 2) {
						throw new RuntimeException("该语法错误" + key + "的keyStr1数组");
					}

					String group = strings.get(0);
					String keyStr1 = strings.get(1);

					String keyStr2 = oneLineData.getString(group);

					if (HQTools.isNull(group) || HQTools.isNull(keyStr1) || HQTools.isNull(keyStr2)) {
						throw new RuntimeException(" group：" + group + " keyStr1：" + keyStr1 + " keyStr2：" + keyStr2);
					}
					object = mCheckData.getGroupData(strings, oneLineData);

					if (HQTools.isNull(object)) {
						throw new RuntimeException("未找到" + group + "为" + keyStr2 + "的keyStr1数组");
					}
				}
			} else if (key.startsWith("[") && key.endsWith("]") && key.contains("=") && key.contains("$") && !key.contains(">")) {

				// A bracketed expression without ">" must split into exactly a group and its
				// value.
				if (strings.size() != 2) {
					throw new RuntimeException("该语法出错" + key);
				}

				String group = strings.get(0);
				String gpValue = strings.get(1);
				object = mCheckData.getGroup(group, gpValue);
			} else if (key.startsWith("@")) {

				if (strings.size() != 1) {
					throw new RuntimeException("该语法出错" + key);
				}

				// Every "@" is removed before the Data lookup.
				object = Data.getArray(key.replace("@", ""));

			} else if (!key.startsWith("@") && !key.startsWith("$")) {
				// Any other string is used as a constant, e.g. "18".
				object = key;
			} else {
				throw new RuntimeException("未找到此方法:" + key);
			}
		} else {
			object = obj;
		}

		// Records the expression with its value for debug output.
		setHashMap(obj, object);
		return object;
	}

	/**
	 * A variant of getResult: "@" and "$" are accepted only when the symbol occurs once, a missing
	 * "$" value throws instead of becoming "未提及", and other strings, including ">$" forms, return
	 * null.
	 */
	private Object getResult1(Object obj) {
		Object object = null;
		if (obj instanceof String) {

			String key = (String) obj;

			splitString(key, false, HqlConstans.CONDITION_PUNCS);

			if (key.startsWith("@") && appearNumber(key, "@") == 1) {
				object = Data.getArray(key.replace("@", ""));
			} else if (key.startsWith("$") && appearNumber(key, "$") == 1) {

				String keyStr = key.replace("$", "");

				if (keyStr.contains("+")) {

					String dateStr = oneLineData.getString(keyStr.substring(0, keyStr.indexOf("+")));
					object = HQTools.addTime(dateStr, keyStr.substring(keyStr.indexOf("+") + 1, keyStr.length()),
							"yyyy-MM-dd HH:mm:ss");
				} else if (key.contains("-") && !key.contains("ICD-10"))
				{
					object = HQTools.subTime(oneLineData.getString(keyStr.substring(0, keyStr.indexOf("-"))),
							keyStr.substring(keyStr.indexOf("-") + 1, keyStr.length()), "yyyy-MM-dd HH:mm:ss");
				} else if (key.contains("#DF"))// 按指定格式获取日期
				{
					ArrayList<String> strings2 = splitStringByStr(keyStr, "#DF");

					if (strings2.size() != 2) {
						throw new RuntimeException("该语法错误：" + key + "目前只支持#DF传日期格式");
					}

					object = HQTools.dateFormatStr(oneLineData.getString(strings2.get(0)), strings2.get(1));
				} else {
					object = oneLineData.getString(keyStr);
				}

				if (HQTools.isNull(object)) {
					throw new RuntimeException("该行未找到" + keyStr);
				}

			} else if (key.startsWith(">$")) {

			}
		} else {
			object = obj;
		}

		setHashMap(obj, object);
		return object;
	}

	/**
	 * Needs the map created by runHql.
	 */
	private void setHashMap(Object object, Object result) {
		this.conditionValueHashmap.put(object, result);
	}

	/**
	 * Prints each requested key with its recorded value, or null if nothing was recorded under it.
	 */
	private void printDebugStr(String... str) {
		if (this.isDebug && str != null) {
			for (int i = 0; i < str.length; i++) {
				System.out.println(str[i] + ":" + this.conditionValueHashmap.get(str[i]));
			}
		}
	}

	/**
	 * The keys must match recorded entries exactly: expression strings or the debug key strings
	 * built in runOneHql.
	 */
	public void setDebug(boolean istrue, String... strs) {
		this.isDebug = istrue;
		this.debugStrs = strs;
	}

 

	/**
	 * runHql resets this flag from each key's isOnlyCode entry, so a value set here is replaced at
	 * the start of each key.
	 */
	public void setOnlyCode(boolean onlyCode) {
		this.onlyCode = onlyCode;
	}

}
