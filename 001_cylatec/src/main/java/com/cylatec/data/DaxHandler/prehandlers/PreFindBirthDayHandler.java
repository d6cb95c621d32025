/*
 * Derives a patient's birth date for one record and rewrites the record's "基本信息" section into a
 * list of generated time types. It first takes the first birth-date node in "基本信息": it keeps the
 * node's time when its content shows the same year, or else looks for a time word just after a
 * birth-date paragraph title in "原文位置". It then looks for an age node and a record timestamp,
 * taken from a Mongo collection or computed by PreFindRecordDateHandler. From these, calculateAge
 * puts the birth year at the record year minus the age. A birth date found in the text always wins
 * over the age-based one.
 */
package com.cylatec.data.DaxHandler.prehandlers;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.client.FindIterable;
import com.cylatec.data.DaX.preprocess.AbsPreprocessHandler;
import com.cylatec.data.DaX.reader.DSMongoReader;

import java.util.logging.Logger;

import org.bson.BsonDocument;
import org.bson.BsonInt32;
import org.bson.BsonString;
import org.bson.Document;

public class PreFindBirthDayHandler extends AbsPreprocessHandler {
	private static Logger logger = Logger.getLogger(PreFindBirthDayHandler.class.getSimpleName());

	private PreFindRecordDateHandler preFindRecordDateHandler;
	/**
	 * A label counts as a birth-date label when it starts or ends with "出生日期" or "出生时间", or
	 * contains "出生年月" anywhere; the same test is applied to paragraph-title words in the text.
	 */
	private boolean isBirthdaySectionType(String nodeType) {
		return nodeType.startsWith("出生日期") || nodeType.startsWith("出生时间") || nodeType.endsWith("出生日期")
				|| nodeType.endsWith("出生时间") || nodeType.indexOf("出生年月") >= 0;
	}

	public JSONObject preprocess(JSONObject object) {
		JSONArray basicInfos = object.getJSONArray("基本信息");
		JSONObject birthDayNode = null;
		String birthDayGetValueType = null;
		// 时间类型
		JSONObject csrq = new JSONObject();
		csrq.put("时间类型", "出生日期");
		JSONObject nl = new JSONObject();
		nl.put("时间类型", "年龄");
		if (basicInfos != null) {
			JSONObject realNode = null;
			for (int i = 0; i < basicInfos.size(); i++) {
				JSONObject node = basicInfos.getJSONObject(i);
				String nodeType = node.getString("基本信息");
				if (!isBirthdaySectionType(nodeType))
					continue;
				String bcontent = node.getString("基本信息内容");
				String time = node.getString("时间");
				// Example: content "1980年5月" with time "1980-05-01" matches on four digits;
				// content "80年5月" also matches, because its third character is '年' and "80" equals
				// time.substring(2, 4).
				if (time != null && time.length() >= 4 && ((bcontent.length() >= 4
								&& bcontent.substring(0, 4).equals(time.substring(0, 4)))
						|| (bcontent.length() >= 3 && bcontent.charAt(2) == '年'
								&& bcontent.substring(0, 2).equals(time.substring(2, 4))))) { // 与时间的年份一致（四位年份，或两位年份加"年"）
					// 直接采纳
					csrq.put("实体", node);
					birthDayNode = node;
					birthDayGetValueType = "出生日期";
				}else{
					// realNode holds a birth-date node whose year disagrees, so that its time can
					// be replaced from the text below.
					realNode = node;
				}
				// 只看第一个出生日期节点
				break;
			}
			if (birthDayGetValueType == null && realNode != null) {
				//从文本里找出生日期
				int birthDayIndex = -1;
				JSONArray words = object.getJSONArray("原文位置");
				if (words != null) {
					for (int wordIndex = 0; wordIndex < words.size(); wordIndex++) {
						JSONObject word = words.getJSONObject(wordIndex);
						if(word.getString("nature").equals("段落标题") && isBirthdaySectionType(word.getString("word"))){
							birthDayIndex = wordIndex;
							break;
						}
					}
					// Only the two words after the title are checked, and the scan also stops at
					// the end of the array.
					for (int offset = 1; birthDayIndex >= 0 && offset < 3; offset++) {
						int wIdx = offset + birthDayIndex;
						if (wIdx >= words.size())
							break;
						JSONObject word = words.getJSONObject(wIdx);
						if (word.getString("word").equals("。"))
							break; // 到句号时说明已经不是同一句了
						if (word.getString("nature").equals("时间")) {
							String dates = word.getString("dates"); 
							if (dates != null) { 
								// Drops the first and last character of "dates" and overwrites the
								// node's own "时间" with the result.
								realNode.put("时间", dates.substring(1, dates.length()-1));
								csrq.put("实体", realNode);
								birthDayNode = realNode;
								birthDayGetValueType = "出生日期";
							}
							break;
						}
					}
				}
			}
		}
		if (birthDayNode != null) {
			birthDayNode.put("生成_出生日期", birthDayNode.getString("时间"));
		}

		JSONObject ageNode = findAgeNode(basicInfos);
		if (ageNode != null) {
			// The timestamp is first read from the collection behind the "QDO记录时间戳" reader, by
			// matching "RID" to the record's "recordid" and projecting only "最终-记录时间戳"; an empty
			// value counts as missing.
			DSMongoReader timestampQueryReader = (DSMongoReader) this.getMultiQueryReaders().get("QDO记录时间戳");
			String recordTimestamp = null;
			if (timestampQueryReader != null) {
				FindIterable<Document> docs = timestampQueryReader.getDbConnection().getDbCollection()
						.find(new BsonDocument("RID", new BsonString(object.getString("recordid")))).limit(1)
						.projection(new BsonDocument("最终-记录时间戳", new BsonInt32(1)));
				Document timestamp = docs.first();
				if (timestamp != null) {
					String finalTimestamp = timestamp.getString("最终-记录时间戳");
					if (finalTimestamp != null && !finalTimestamp.equals(""))
						recordTimestamp = finalTimestamp;
				}
			}
			// Fallback: running the record-date handler on this same object adds "生成_记录时间戳" to it.
			// For record types other than admission or discharge it throws, the key stays absent,
			// and no age-based date is derived.
			if(recordTimestamp == null) {
				if(preFindRecordDateHandler == null)
					preFindRecordDateHandler = new PreFindRecordDateHandler();
				try {
					preFindRecordDateHandler.preprocess(object);
				} catch (RuntimeException e) {
					// 不支持的记录类型算不出记录时间戳, 不按年龄推算出生日期
				}
				JSONObject genRecordDate = object.getJSONObject("生成_记录时间戳");
				recordTimestamp = genRecordDate == null? null : genRecordDate.getString("时间");
			}
			
			if (recordTimestamp != null) {
				boolean found = calculateAge(ageNode, recordTimestamp);
				if (found) {
					//找到了年龄才算
					JSONObject node = ageNode.clone();
					node.put("生成_年龄", node.get("生成_依据年龄"));
					nl.put("实体", node);
					// The age node becomes the birth node only when nothing was found in "基本信息" or
					// the text, and it is then tagged "记录时间戳-年龄".
					if (birthDayNode == null)
						birthDayNode = ageNode;
					if (birthDayGetValueType == null)
						birthDayGetValueType = "记录时间戳-年龄";
				}
			}
		}

		// Both branches replace "基本信息" with "生成_时间类型"; only a found birth node adds "生成_出生年份" and
		// its value type.
		if (birthDayNode != null) {
			object.put("生成_出生年份", birthDayNode);
			object.put("生成_出生年取值类型", birthDayGetValueType);

			JSONArray types = new JSONArray();
			types.add(csrq);
			types.add(nl);
			object.put("生成_时间类型", types);
			object.remove("基本信息");
		} else {
			// Here no age-based date was derived, so nl carries the age node without derived
			// fields.
			if (ageNode != null)
				nl.put("实体", ageNode);

			JSONArray types = new JSONArray();
			types.add(csrq);
			types.add(nl);
			object.put("生成_时间类型", types);
			object.remove("基本信息");
		}

		// 去掉大节点
		object.remove("原文位置");
		return object;
	}

	/**
	 * Example: content "45岁" with record date "2015-03-02" gives "45", then 2015 - 45 = 1970, so
	 * "生成_出生日期" becomes "1970-03-02". The month and day are kept from the record date.
	 */
	private boolean calculateAge(JSONObject object, String recordDate) {
		Object ageObj = object.get("基本信息内容");

		//先判断ageObj是不是null
		if (ageObj == null)
			return false;

		if (ageObj.toString().length() > 0) {
			String age = ageObj.toString();
			int ageIndex = age.indexOf('岁');
			// The suffix is cut only when '岁' is not the first character.
			if (ageIndex > 0)
				age = age.substring(0, ageIndex);

			if (age != null && recordDate != null && age.length() > 0 && recordDate.length() > 0) {
				try {
					// The full-width colon is removed first; any other non-numeric text makes
					// parseInt throw, the stack trace is printed, and the method returns false.
					age = age.replace("：", "");
					int iage = Integer.parseInt(age);
					int year = Integer.parseInt(recordDate.substring(0, 4));
					// "%4d" pads with leading spaces when the difference has fewer than four
					// digits.
					String newYear = String.format("%4d", year - iage);
					String bornDate = newYear + recordDate.substring(4);
					object.put("生成_出生日期", bornDate);
					object.put("生成_依据年龄", age);
					return true;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return false;
	}
	/**
	 * Returns the first node labelled "年龄", "无段落年龄" or "患者年龄" whose content is non-empty, or null
	 * when there is none.
	 */
	private JSONObject findAgeNode(JSONArray basicInfos) {
		if (basicInfos == null)
			return null;
		for (int i = 0; i < basicInfos.size(); i++) {
			JSONObject node = basicInfos.getJSONObject(i);	
			if (node.getString("基本信息").equals("年龄")
					|| node.getString("基本信息").equals("无段落年龄")
					|| node.getString("基本信息").equals("患者年龄")) {
				Object content = node.get("基本信息内容");
				if (content != null && content.toString().length() > 0)
					return node;
			}
		}
		return null;
	}
	@Override
	public void initialize() {
	}
}
