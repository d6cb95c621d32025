/*
 * Turns a free-text symptom phrase into codes using a JSON dictionary that initCode loads once
 * into the inherited mJson. getCode repeatedly takes the longest dictionary key still present in
 * the text and joins each matched entry's fields with "&" into a headword object. It also stars
 * the matched characters in a per-call copy, and whatever is left unstarred becomes the decorate
 * word. The two getCodeJson methods build the same kind of dictionary from MongoDB documents,
 * keyed by their center-word field. initCode must succeed before getCode is called, or getCode
 * returns null.
 */
package com.cylatec.data.DaxHandler.libs.scode;

import com.alibaba.fastjson.JSONObject;
import com.mongodb.client.MongoCursor;
import com.cylatec.data.DaX.utils.Log;
import com.cylatec.data.DaxHandler.tools.HQTools;

import java.util.Iterator;

import org.bson.Document;

public class EncodeZZ extends AbsEncode {

	private final String mZZPath = "/encode/zz.json";
	/**
	 * Copy of the current input in which matched keys are starred. Each getCode rebuilds it and
	 * findDecorateCode reads it, so one instance serves one getCode call at a time.
	 */
	private StringBuffer mUncodeSB;

	@Override
	public void initCode() {
		String data = readFile(mZZPath);
		// When the file cannot be read, mJson keeps its previous value, so getCode keeps returning
		// null if nothing was loaded before.
		if (data == null) {
			Log.i("读编码文件异常...");
			return;
		}
		mJson = JSONObject.parseObject(data);
		if (mJson == null) {
			Log.i("读编码文件转jso数据异常...");
		}
	}

	@Override
	public JSONObject getCode(String word) {
		if (mJson == null) return null;
		mUncodeSB = new StringBuffer(word);
		StringBuffer wordSB = new StringBuffer(word);
		JSONObject json = new JSONObject();
		// findHeadCode must run first because it stars mUncodeSB, and findDecorateCode records
		// whatever it left unstarred.
		String code = findHeadCode(wordSB, "headword", json);
		findDecorateCode(wordSB, "decorate", json);
		json.put("code", code);
		json.put("uncode", mUncodeSB.toString());
		return json;
	}

	private String findHeadCode(StringBuffer wordSB, String type, JSONObject result) {
		String word = "";
		String code = "";
		String htCode = "";
		String biaozhunci = "";
		// Each pass consumes one key, and the loop ends when no dictionary key occurs in the
		// remaining text.
		while (true) {
			String oneKey = findKey(wordSB.toString());
			if (oneKey == null) break;
			if (!"".equals(word)) word += "&";
			word += oneKey;
			JSONObject json = mJson.getJSONObject(oneKey);
			if (!"".equals(code)) code += "&";
			code += json.getString("code");
			String ht = json.getString("HTCode");
			if (!HQTools.isEmpty(ht)) {
				if (!"".equals(htCode)) htCode += "&";
				htCode += ht;
			}
			if (!"".equals(biaozhunci)) biaozhunci += "&";
			biaozhunci += json.getString("症状描述标准词");
			int index = wordSB.toString().indexOf(oneKey);
			// Replacing the match with a single "@" stops the same text from matching again and
			// keeps its neighbours from joining into a new key. E.g. "头痛发热" with keys "头痛" and
			// "发热" becomes "@发热", then "@@".
			wordSB.replace(index, index + oneKey.length(), "@");
			// 将材料中已编码的字段用*代替
			int start = mUncodeSB.indexOf(oneKey);
            int end = start + oneKey.length();
            // Starring one character at a time keeps mUncodeSB the same length as the input, so
            // the text that is still unencoded stays in place.
            for (int i = start; i < end; i++) {
                mUncodeSB.replace(i, i + 1, "*");
            }
		}
		JSONObject headObject = new JSONObject();
		headObject.put("word", getWord(word));
		headObject.put("code", getWord(code));
		headObject.put("HTCode", getWord(htCode));
		headObject.put("症状描述标准词", getWord(biaozhunci));
		result.put(type, headObject);
		return code;
	}

	private String findDecorateCode(StringBuffer wordSB, String type, JSONObject result) {
		JSONObject object = new JSONObject();
		object.put("word", mUncodeSB.toString());
		result.put(type, object);
		return "";
	}

	/**
	 * Returns the longest key contained in sb, or null if none is. Among equally long keys, the
	 * first in mJson's key order wins, because only a strictly longer key replaces the current
	 * one.
	 */
	private String findKey(String sb) {
		Iterator<String> iterator = mJson.keySet().iterator();
		String key = "";
		while (iterator.hasNext()) {
			String k = iterator.next();
			if (sb.indexOf(k) > -1) {
				if (k.length() > key.length()) {
					key = k;
				}
			}
		}
		if ("".equals(key)) key = null;
		return key;
	}

	@Override
	public JSONObject getCodeByHeadWord(String word) {
		if (word == null) return null;
		// Linear scan for an exact key match that returns the stored entry.
		Iterator<String> keys = mJson.keySet().iterator();
		while (keys.hasNext()) {
			String k = keys.next();
			if (word.equals(k)) {
				return mJson.getJSONObject(k);
			}
		}
		return null;
	}

	@Override
	public JSONObject getCodeJson(MongoCursor<Document> docs) {
		JSONObject json = new JSONObject();
		while (docs.hasNext()) {
			Document doc = docs.next();
			String word = doc.getString("功能/形态中心词");
			// Documents without a center word are skipped, and a later document with the same word
			// replaces an earlier one.
			if(word == null || "".equals(word)) continue;
			doc.remove("功能/形态中心词");
			doc.remove("type");
			doc.remove("_id");
			json.put(word, doc);
		}
		return json;
	}

	@Override
	public JSONObject getCodeWordJson(MongoCursor<Document> docs) {
		JSONObject json = new JSONObject();
		while (docs.hasNext()) {
			Document doc = docs.next();
			String word = doc.getString("功能/形态中心词");
			if(word == null || "".equals(word)) continue;
			doc.remove("功能/形态中心词");
			// Same as getCodeJson, but also drops the "word" field.
			doc.remove("word");
			doc.remove("type");
			doc.remove("_id");
			json.put(word, doc);
		}
		return json;
	}
}
