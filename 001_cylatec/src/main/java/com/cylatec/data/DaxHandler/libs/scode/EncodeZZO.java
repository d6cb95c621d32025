/*
 * Builds a name-to-code dictionary from two resource text files, then encodes a phrase by choosing
 * the combination of contained names that leaves the least text unmatched. init reads the
 * description file first and the symptom file second, so a name found in both ends up with the
 * symptom code and type. getCode calls split, which through getKeysByWord makes one candidate for
 * each contained name; getMBGroup then extends each candidate with the other names and picks the
 * best. Codes of symptom names are emitted before the rest. The constructor loads both files, so
 * the object is ready once it is built.
 */
package com.cylatec.data.DaxHandler.libs.scode;

import com.alibaba.fastjson.JSONObject;
import com.mongodb.client.MongoCursor;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Scanner;
import java.util.StringTokenizer;

import org.bson.Document;

public class EncodeZZO extends AbsEncode {
	private final String zzPath = "/encode/zz.txt";
	private final String msPath = "/encode/ms.txt";
	/**
	 * Maps each name to its code; keys are the names that getKeysByWord searches for.
	 */
	private HashMap<String, String> codes = new HashMap<String, String>();
	/**
	 * Maps each code to the first name read for it.
	 */
	private HashMap<String, String> map = new HashMap<String, String>();
	/**
	 * Maps each name to its category, "描述" or "症状"; getCode uses it to order the output.
	 */
	private HashMap<String, String> type = new HashMap<String, String>();
	
	/**
	 * Number of distinct codes read across both files.
	 */
	public int count = 0;

	public EncodeZZO() {
		initCode();
	}

	@Override
	public void initCode() {
		try {
			init();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	public void init() throws FileNotFoundException {

		Scanner msScanner = new Scanner(SCode.class.getResourceAsStream(msPath));
		while (msScanner.hasNext()) {
			String line = msScanner.nextLine();
			// Each line holds a name and then a code, separated by tabs or spaces; any tokens
			// after the second are ignored.
			StringTokenizer sTokenizer = new StringTokenizer(line, "\t ");
			String name = sTokenizer.nextToken();
			String code = sTokenizer.nextToken();
			if (name == null || code == null)
				continue;
			// map keeps only the first name for a code, but every name still gets its code in
			// codes, so several names may share one code.
			if (!map.containsKey(code)) {
				map.put(code, name);
				codes.put(name, code);
				count++;
				type.put(name, "描述");
			}
			else {
				codes.put(name, code);
				type.put(name, "描述");
			}
		}
		msScanner.close();

		// The symptom file is read second, so its entries overwrite the description entries for
		// the same name.
		Scanner zzScanner = new Scanner(SCode.class.getResourceAsStream(zzPath));
		while (zzScanner.hasNext()) {
			String line = zzScanner.nextLine();
			StringTokenizer sTokenizer = new StringTokenizer(line, "\t ");
			String name = sTokenizer.nextToken();
			String code = sTokenizer.nextToken();
			if (name == null || code == null)
				continue;
			if (!map.containsKey(code)) {
				map.put(code, name);
				codes.put(name, code);
				count++;
				type.put(name, "症状");
			}
			else {
				codes.put(name, code);
				type.put(name, "症状");
			}
		}
		zzScanner.close();
		
	}


	/**
	 * 根据材料字符串返回编码 code为编码 uncode为材料中已编码字段用*代替后的结果
	 * 
	 * @param word
	 * @return
	 */
	@Override
	public JSONObject getCode(String word) {
		try {
			JSONObject object = new JSONObject();
			object.put("code", "");
			object.put("uncode", word);
			JSONObject json = split(word);
			// split returns null when no name occurs in the word, and the result is then code ""
			// with uncode set to the input.
			if (json == null) {
				return object;
			}
			ArrayList<String> words = null;
			if (json.containsKey("codes")) {
				Object obj = json.get("codes");
				words = (ArrayList<String>) obj;
			}

			if (words == null) return object;

			String uncode = "";
			String unkey = json.getString("key");
			// An empty remainder means the whole word was encoded, so uncode stays "" rather than
			// a string of stars.
			if (unkey.length() > 0) {
				uncode = json.getString("uncode");
			}

			/**
			 * 先输出"症状"类型key的编码，再输出其余类型key的编码，各自去重并排序
			 */

			String code = "";

			// Sets drop codes that repeat among the chosen names, and sorting then fixes their
			// order. E.g. symptom codes B2 and A1 plus description code C3 give "A1B2C3", with no
			// separator.
			HashSet<String> symptomCodes = new HashSet<String>();
			for (String key : words) {
				if (type.get(key).equals("症状")) {
					symptomCodes.add(codes.get(key));
				}
			}
			HashSet<String> otherCodes = new HashSet<String>();
			for (String key : words) {
				if (!type.get(key).equals("症状")) {
					otherCodes.add(codes.get(key));
				}
			}
			ArrayList<String> sortedSymptomCodes = new ArrayList<String>(symptomCodes);
			ArrayList<String> sortedOtherCodes = new ArrayList<String>(otherCodes);
			Collections.sort(sortedSymptomCodes);
			Collections.sort(sortedOtherCodes);
			for (String key : sortedSymptomCodes) {
				code += key;
			}
			for (String key : sortedOtherCodes) {
				code += key;
			}

			object.put("code", code);
			object.put("uncode", uncode);
			return object;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public JSONObject split(String word) {
		return getKeysByWord(word);
	}

	/**
	 * 遍历hashMap 找到所有的key存到ArrayList中 寻找最合适的key
	 */
	private JSONObject getKeysByWord(String word) {
		if (this.codes == null) return null;
		ArrayList<String> keys = new ArrayList<String>();
		ArrayList<JSONObject> objs = new ArrayList<JSONObject>();
		Iterator<String> keyIterator = this.codes.keySet().iterator();
		while (keyIterator.hasNext()) {
			String key = keyIterator.next();
			// Every dictionary name contained anywhere in the word starts its own candidate, so
			// the work grows with the dictionary size.
			int index = word.indexOf(key);
			if (index > -1) {
				keys.add(key);
				
//				将材料中以识别出了key用*代替
				StringBuffer sb = new StringBuffer();
				for (int j = 0; j < key.length(); j++) {
					sb.append('*');
				}
				String uncode = new String(word);
				// String.replace swaps every occurrence, so a name that repeats in the word is
				// starred and removed everywhere.
				uncode = uncode.replace(key, sb.toString());
				
//				将key的部分去除
				JSONObject object = new JSONObject();
				ArrayList<String> codes = new ArrayList<String>();
				codes.add(key);
				String w = word.replace(key, "");
				// "key" holds the text that is still unmatched, not a dictionary name.
				object.put("key", w);
				object.put("codes", codes);
				object.put("uncode", uncode);
				objs.add(object);
			}
		}
		if (keys.size() > 0) {
			return getMBGroup(word, keys, objs);
		}
		return null;
	}

	/**
	 * 此方法用来获得能把剩余的字符串分解最干净的组合 这些组合中包含的字符串必须来自已有的key
	 */
	private static JSONObject getMBGroup(String word, ArrayList<String> keys, ArrayList<JSONObject> objs) {

		// min ends as the shortest remainder over all candidates. It is seeded from the first
		// candidate's length before stripping and lowered after each candidate is processed.
		int min = -1;
		for (JSONObject json : objs) {
			String key = json.getString("key");
			String uncode = json.getString("uncode");
			if (min < 0) {
				min = key.length();
			}
			// Each name is tried once, in the order found, against the shrinking remainder.
			// Because the pass is greedy, a candidate's first name decides what later names can
			// still match. E.g. "头痛发热" starting with "头痛" leaves "发热", which the next name
			// removes, giving codes [头痛, 发热] and remainder "".
			for (String str : keys) {
				int index = key.indexOf(str);
				if (index > -1) {
					key = key.replace(str, "");
					Object obj = json.get("codes");
					@SuppressWarnings("unchecked")
					ArrayList<String> array = (ArrayList<String>) obj;
					// Appends in place to the list that getCode later reads back through the
					// "codes" entry.
					array.add(str);
					StringBuffer sb = new StringBuffer();
					for (int j = 0; j < str.length(); j++) {
						sb.append('*');
					}
					uncode = uncode.replace(str, sb.toString());
				}
			}
			json.put("key", key);
			json.put("uncode", uncode);

			int len = key.length();
			if (min > len) min = len;
		}
		// The first candidate with the shortest remainder wins; objs is non-empty whenever this
		// method is called.
		for (JSONObject json : objs) {
			String key = json.getString("key");
			if (min == key.length()) {
				return json;
			}
		}
		return null;
	}

	@Override
	public JSONObject getCodeByHeadWord(String word) {
		// This encoder has no head-word lookup and no MongoDB loading, so both methods return
		// null.
		return null;
	}
	
	@Override
	public JSONObject getCodeJson(MongoCursor<Document> docs) {
		return null;
	}

	
}
