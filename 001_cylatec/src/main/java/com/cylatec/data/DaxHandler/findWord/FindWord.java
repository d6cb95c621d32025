/*
 * Scans a sequence of tagged words and proposes alternative natures for single words, using
 * context rules grouped by nature. The rule set is given directly or read as JSON from a file,
 * then rewritten once by parseRule so each condition's local string becomes numeric place and type
 * fields. findNewWords then tests every word against the rules of each other nature. A rule
 * matches when its current, before and after parts all hold. Each match is reported as a copy of
 * the word carrying the proposed nature, the matched snippet and a trace of which rule
 * alternatives fired.
 */
package com.cylatec.data.DaxHandler.findWord;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.utils.FileHelper;
import com.cylatec.data.DaxHandler.tools.HQTools;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.commons.lang.StringUtils;

public class FindWord {

	/**
	 * Condition type for the single word exactly place positions away.
	 */
	private final int LOCAL_TYPE_CURRENT = 0; //若是当前填写的规则，则说明
	/**
	 * Condition type for any word within place positions on that side.
	 */
	private final int LOCAL_TYPE_IN = 1;	// 说明是在规则的范围内查找

	/**
	 * Maps each nature name to an array of rules. It stays empty until a non-empty rule is set,
	 * and while empty findNewWords finds nothing.
	 */
	private JSONObject mRule = new JSONObject();

	public FindWord(JSONObject rule) {
		setRule(rule);
	}

	/**
	 * Reads the file as text and parses it as one JSON object of rules.
	 */
	public FindWord(String rulePath) {
		String src = FileHelper.ReadStringFromPath(rulePath);
		JSONObject rule = JSONObject.parseObject(src);
		setRule(rule);
	}

	/**
	 * 设置并解析规则，空规则不生效
	 */
	public void setRule(JSONObject rule) {
		// An empty rule keeps the previous one. parseRule edits the given objects in place, adding
		// place and type to each condition.
		if (!HQTools.isJsonObjectEmpty(rule)) {
			this.mRule = rule;
			parseRule(mRule);
		}
	}

	/**
	 * 按规则逐个检查单词，找出可能属于其他词性的单词
	 */
	public ArrayList<JSONObject> findNewWords(JSONArray words) {
		ArrayList<JSONObject> list = new ArrayList<>();

		if (HQTools.isJsonArrayEmpty(words)) {
			return list;
		}

		for (int i = 0; i < words.size(); i++) {
			ArrayList<JSONObject> ary = checkRules(i, words);
			if (ary != null) {
				list.addAll(ary);
			}
		}

		return list;
	}

	/**
	 * Tests one word against the rules of every nature other than its own. Within a nature, rules
	 * are tried in order and only the first match is recorded, so each nature adds at most one
	 * entry. Returns null rather than an empty list when nothing matches.
	 */
	private ArrayList<JSONObject> checkRules(int index, JSONArray words) {
		JSONObject wordObject = words.getJSONObject(index);

		if (HQTools.isJsonObjectEmpty(wordObject)) {
			return null;
		}

		ArrayList<JSONObject> list = new ArrayList<>();

		String nature = wordObject.getString("nature");

		/*逐个去匹配下*/
		Iterator<String> keys = mRule.keySet().iterator();
		while (keys.hasNext()) {
			String key = keys.next();
			if (key.equals(nature)) {
				continue;// 相同的就不应该需要指定
			}
			JSONArray rules = mRule.getJSONArray(key);
			for (int i = 0; i < rules.size(); i++) {
				JSONObject oneRule = rules.getJSONObject(i);

				// style collects a trace like n[0].{current.0+before.1+after.0}. Each checked part
				// appends its name, its alternative index and a plus, and the trailing plus is
				// then swapped for a closing brace.
				StringBuffer style = new StringBuffer(key + "[" + i + "]." + "{");// 识别的上下文
				String duanju = checkOneRule(oneRule, index, words, style);
				if (duanju != null) {//识别出此单词，需要记录

					// If every part was empty, nothing was appended and the opening brace itself
					// is replaced.
					style = style.replace(style.length() - 1, style.length(), "}");

					// A clone leaves the caller's word objects unchanged.
					JSONObject json = wordObject.clone();
					json.put("可能词性", key);
					json.put("上下短文", duanju);
					json.put("预测方式", style);
					list.add(json);
					break;//下一个
				}
			}

		}

		return list.size() == 0 ? null : list;
	}

	/**
	 * 返回一个上下文的短文，返回null的时候说明没有匹配到
	 */
	private String checkOneRule(JSONObject oneRule, int index, JSONArray words, StringBuffer style) {

		if (index == 299) {
			System.out.println();
		}

		/* 当前的 */
		String currentWord = checkRulePart("current", oneRule, index, words, style);
		if (currentWord == null) {
			return null;
		}

		String beforeWord = checkRulePart("before", oneRule, index, words, style);
		if (beforeWord == null) {
			return null;
		}

		String afterWord = checkRulePart("after", oneRule, index, words, style);
		if (afterWord == null) {
			return null;
		}

		String word = words.getJSONObject(index).getString("word");

		if (word == null) {
			word = "";
		}
		// The snippet joins the matched words before, the word itself, and the matched words
		// after.
		return beforeWord + word + afterWord;

	}

	/**
	 * 检查每一段的规则是否正确，返回null是说明错误，否则为 集合的字符串
	 * 
	 * @param type
	 *            current before after
	 */
	private String checkRulePart(String type, JSONObject rule, int index, JSONArray words, StringBuffer style) {
		JSONArray parts = rule.getJSONArray(type);

		if (HQTools.isJsonArrayEmpty(parts)) {
			return "";
		}

		int partid = 0;
		String duanju = "";
		// Each entry of parts is an alternative: every condition in it must match, and their words
		// are joined. The first alternative with non-empty text wins, and a failed condition
		// clears the text so the next alternative is tried.
		for (; partid < parts.size(); partid++) {
			JSONArray oneRuleArray = parts.getJSONArray(partid);

			if (HQTools.isJsonArrayEmpty(oneRuleArray)) {
				continue;
			}

			for (int i = 0; i < oneRuleArray.size(); i++) {
				JSONObject oneRule = oneRuleArray.getJSONObject(i);

				String word = checkOnePartRule(type, oneRule, index, words);
				if (word == null) {
					duanju = "";
					break;
				}

				duanju += word;
			}

			if (!"".equals(duanju)) {
				break;
			}

		}

		/* 分段一条的。 */
		style.append(type + "." + partid + "+");

		// When no alternative produced text, the trace shows partid equal to parts.size(), and
		// null signals failure.
		if ("".equals(duanju)) {
			duanju = null;
		}

		return duanju;
	}

	/**
	 * 针对current 和before after 分别去处理，返回以完整的字符串
	 */
	private String checkOnePartRule(String part, JSONObject oneRule, int index, JSONArray words) {

		String word = null;
		// current tests the word itself and ignores place and type.
		if ("current".equals(part)) {//只处理当前单词的，直接返回
			return checkRule(words.getJSONObject(index), oneRule);

		} else {//找前后的，此时就需要偏差等
			/* 前面和后面都需要进行规则判断的。 */
			if (index == 0 && "before".equals(part)) {//前面没有单词
				return null;
			}
			if (index > words.size() - 1 && "after".equals(part)) {//后面结束了，跳出来

				return null;
			}
		}

		// place and type come from parseRule; without a local they default to 1 and exact offset.
		Integer place = oneRule.getInteger("place");		// 距离当前词的距离，为1时是相邻单词
		if (place == null) {
			place = 1;
		}

		int type = oneRule.getIntValue("type");
		int start = 0;
		int end = 0;
		// Range mode: after scans index+1 to index+place and before scans index-place to index-1,
		// both clipped to the array. With index 5 and place 2, before checks words 3 and 4 and
		// keeps the first that passes.
		if (type == LOCAL_TYPE_IN) {//在范围内查找

			if ("after".equals(part)) {
				start = index + 1;
				end = index + place + 1;
				if (end > words.size()) {
					end = words.size();
				}
			} else {
				start = index - place;
				if (start < 0) {
					start = 0;
				}
				end = index;
			}

			for (int i = start; i < end; i++) {
				JSONObject wordObject = words.getJSONObject(i);

				String str = checkRule(wordObject, oneRule);
				if (str != null) {
					word = str;
					break;
				}
			}

		} else {
			// Exact mode: only the word place steps away is tested, and an out-of-range position
			// fails with null.
			if ("after".equals(part)) {//离当前的距离多远
				start = index + place;
				if (start > words.size() - 1) {
					return word;
				}
			} else {
				start = index - place;
				if (start < 0) {
					return word;
				}
			}

			JSONObject wordObject = words.getJSONObject(start);
			word = checkRule(wordObject, oneRule);//this is result.
		}

		return word;
	}

	/**
	 * 判断此规则 是否满足；返回null说明不满足，返回单词说明满足
	 */
	private String checkRule(JSONObject wordObject, JSONObject oneRule) {

		// Conditions combine as AND: the word is in words and not in words!, and its nature is in
		// natures and not in natures!. Each list is skipped when absent or empty, and the word
		// itself is returned on success.
		if (HQTools.isJsonObjectEmpty(oneRule)) {//无内容就直接算不满足
			return null;
		}

		String word = wordObject.getString("word");

		boolean isOk = true;

		/* 判断是否数组中有此字符 */
		JSONArray words = oneRule.getJSONArray("words");
		if (!HQTools.isJsonArrayEmpty(words)) {
			isOk = false;//有限制条件，就先假定为错
			for (int i = 0; i < words.size(); i++) {
				if (word.equals(words.getString(i))) {
					isOk = true;//走一条分支后,就算相同返回了。
					break;
				}
			}
		}
		if (!isOk) {
			return null;
		}

		/* 是否全词中不包含的。 */
		JSONArray noWords = oneRule.getJSONArray("words!");
		if (!HQTools.isJsonArrayEmpty(noWords)) {

			for (int i = 0; i < noWords.size(); i++) {
				if (word.equals(noWords.getString(i))) {
					isOk = false;
					break;
				}
			}
		}

		if (!isOk) {
			return null;
		}

		String nature;

		/* 是否是需要的词性 */
		JSONArray natures = oneRule.getJSONArray("natures");
		if (!HQTools.isJsonArrayEmpty(natures)) {
			isOk = false;
			nature = wordObject.getString("nature");
			for (int i = 0; i < natures.size(); i++) {
				if (nature.equals(natures.getString(i))) {
					isOk = true;
					break;
				}
			}
		}

		if (!isOk) {
			return null;
		}

		/* 是否是不包含的词性 */
		JSONArray noNatures = oneRule.getJSONArray("natures!");
		if (!HQTools.isJsonArrayEmpty(noNatures)) {
			nature = wordObject.getString("nature");
			for (int i = 0; i < noNatures.size(); i++) {

				if (nature.equals(noNatures.getString(i))) {
					isOk = false;
					break;
				}
			}
		}

		return isOk ? word : null;
	}

	/**
	 * Turns local into place and type: 2 gives place 2 at an exact offset, and 3- gives place 3
	 * within range. Other text yields an empty object that parseRule ignores, and a missing local
	 * returns null.
	 */
	private JSONObject getLocation(JSONObject rule) {
		String localStr = rule.getString("local");
		if (HQTools.isEmpty(localStr)) {
			return null;
		}

		JSONObject local = new JSONObject();
		if (StringUtils.isNumeric(localStr)) {//表示和当前词的距离
			local.put("place", Integer.valueOf(localStr));
			local.put("type", LOCAL_TYPE_CURRENT);// 当前的值为不是范围值
		} else if (localStr.endsWith("-")) {//在范围内查找
			localStr = localStr.replace("-", "");
			local.put("place", Integer.valueOf(localStr));
			local.put("type", LOCAL_TYPE_IN);// 当前的指定的范围值
		}

		return local;

	}

	/**
	 * 解析规则，把每条规则的local字段转成place和type
	 */
	private void parseRule(JSONObject rule) {
		if (HQTools.isJsonObjectEmpty(rule)) {
			return;
		}

		/* 逐个词性的规则去判断 */
		Iterator<String> keys = rule.keySet().iterator();
		while (keys.hasNext()) {
			String key = keys.next();
			// Every key of each rule is read as an array of alternatives, each an array of
			// conditions, the same layout that checkRulePart walks.
			JSONArray oneWordRule = rule.getJSONArray(key);
			for (int i = 0; i < oneWordRule.size(); i++) {
				JSONObject oRule = oneWordRule.getJSONObject(i);
				Iterator<String> partNames = oRule.keySet().iterator();
				while (partNames.hasNext()) {
					String partName = partNames.next();
					JSONArray rows = oRule.getJSONArray(partName);
					JSONArray parts;
					for (int p = 0; p < rows.size(); p++) {
						parts = rows.getJSONArray(p);
						for (int j = 0; j < parts.size(); j++) {
							JSONObject partRule = parts.getJSONObject(j);
							JSONObject local = getLocation(partRule);
							if (!HQTools.isJsonObjectEmpty(local)) {
								partRule.putAll(local);
							}
						}
					}

				}
			}
		}

	}

}
