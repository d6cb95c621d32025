/*
 * Merges keyword-lexicon entries that share a word, together with their nature fields.
 * findRepeatWords drains a MongoDB cursor into groups of documents per trimmed word and keeps only
 * the words that repeat. arrangeRepeatWord turns each such group into one entry with deduplicated,
 * renumbered nature fields, plus a list of words to remove. getNewWord converts one entry's
 * numbered nature fields into a single natures array.
 */
package com.cylatec.data.DaxHandler.tools;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.client.MongoCursor;

import java.util.Iterator;
import java.util.Set;

import org.bson.Document;

public class NatureTools {

	/**统计关键词词库中相同关键词的词性
	 * docs 关键词词库游标
	 * @return
	 */
	public static JSONObject findRepeatWords(MongoCursor<Document> docs){
		JSONObject more = new JSONObject();
		if(docs == null){
			return more;
		}
		JSONObject json = new JSONObject();
		while (docs.hasNext()) {
			Document doc = docs.next();
			String word = doc.getString("word");
			word = word.trim();
			if(HQTools.isEmpty(word)){
				continue;
			}
			// json holds every word's group, but a group enters more only at its second document,
			// and more holds the same array, so later documents still show up there; e.g. three
			// documents for "x" and one for "y" leave more with "x" mapped to all three.
			JSONArray array = json.getJSONArray(word);
			if(array == null){
				array = new JSONArray();
				json.put(word, array);
				array.add(doc);
			}else{
				array.add(doc);
				more.put(word, array);
			}
		}
		return more;
	}

	/**对相同关键词词库中相同关键词的词性进行合并整理
	 * more
	 *  相同关键词词库集合
	 * @return
	 */
	public static JSONObject arrangeRepeatWord(JSONObject more){
		JSONArray add = new JSONArray();
		JSONArray remove = new JSONArray();
		JSONObject result = new JSONObject();
		result.put("add", add);
		result.put("remove", remove);
		if(more == null || more.isEmpty()){
			return result;
		}
		Set<String> keys = more.keySet();
		Iterator<String> iterator = keys.iterator();
		while (iterator.hasNext()) {
			String key = iterator.next();
			remove.add(key);
			JSONObject word = new JSONObject();
			word.put("word", key);
			int index = 0;
			JSONObject natures = new JSONObject();
			JSONArray array = more.getJSONArray(key);
			for (int i = 0; i < array.size(); i++) {
				JSONObject obj = array.getJSONObject(i);
				// Only nature1 to nature29 are read; index renumbers the distinct natures from 1
				// in first-seen order across the group, so gaps in the numbering disappear.
				for (int j = 1; j < 30; j++) {
					String nature = obj.getString("nature" + j);
					if(nature != null){
						int count = natures.getIntValue(nature);
						if(count == 0){
							natures.put(nature, 1);
							index ++;
							word.put("nature" + index, nature);
						}

					}
				}
			}
			add.add(word);
		}
		return result;
	}
	/**更新词性
	 * old 旧词库词语
	 * createTime 创建时间
	 * version 词库版本
	 * @return
	 */
	public static JSONObject getNewWord(JSONObject old,String createTime,Integer version){
		JSONObject newObj = new JSONObject();
		if(old == null || old.isEmpty()){
			return newObj;
		}
		//赋予值
		newObj.put("word", old.getString("word"));
		if(createTime != null){
			newObj.put("createTime", createTime);
		}
		if(version != null){
			newObj.put("version", version);
		}
		//将所有词性放入列表
		JSONArray natures = new JSONArray();
		newObj.put("natures", natures);
		JSONObject map = new JSONObject();
		// Reads nature1 to nature9, skipping null or empty values and keeping first occurrences;
		// e.g. nature1 "n", nature2 "v", nature3 "n" gives ["n","v"].
		for (int i = 1;i < 10;i ++){
			String nature = old.getString("nature" + i);
			if(HQTools.isEmpty(nature)){
				continue;
			}
			int count = map.getIntValue(nature);
			if(count == 0){
				natures.add(nature);
				map.put(nature, 1);
			}
		}
		return newObj;
	}

}
