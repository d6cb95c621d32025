/*
 * Seeds MongoDB dictionary collections, runs tasks whose router handlers change them, and checks
 * the results through two helpers that turn documents into strings. words lists each entry, sorted
 * by word, as "word:nature1,nature2...". log joins the chosen fields of every log document with
 * "|". In these tests a dictionary entry is a document with a word and numbered nature fields. The
 * handlers write log rows that record the outcome of each change they make.
 */
package com.cylatec.data.DaxHandler.posthandlers;

import static org.junit.Assert.assertEquals;

import com.cylatec.data.DaX.TaskServer;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bson.Document;
import org.junit.Test;

/**
 * 改词典的后置处理器: 增减字典词语(由筛选反馈表加减词供数据)、增减字典词语2、编辑词典词语; 词典就是writter的表
 */
public class PostDictionaryWordsTest {

	/** 词典里每个词的 "词:词性1,词性2" */
	private static List<String> words(MongoCollection<Document> dict) {
		List<String> result = new ArrayList<String>();
		// Sorting by word keeps the asserted order independent of insertion order.
		for (Document doc : dict.find().sort(new Document("word", 1))) {
			String natures = "";
			// The scan reads nature1, nature2 and so on until the first index that is missing. A
			// gap, such as nature2 without nature1, therefore ends the list early, and a word with
			// no natures yields "word:".
			for (int i = 1; doc.getString("nature" + i) != null; i++) {
				natures += (i > 1 ? "," : "") + doc.getString("nature" + i);
			}
			result.add(doc.getString("word") + ":" + natures);
		}
		return result;
	}

	/**
	 * Log documents are read in the collection's natural order, and the assertions expect this to
	 * match the order in which the rows were written.
	 */
	private static List<String> log(MongoCollection<Document> log, String... keys) {
		List<String> result = new ArrayList<String>();
		for (Document doc : log.find()) {
			String line = "";
			for (String key : keys) {
				// getString returns null for an absent key, and concatenation turns that into the
				// text "null". An empty stored value shows as nothing after the bar.
				line += (line.isEmpty() ? "" : "|") + doc.getString(key);
			}
			result.add(line);
		}
		return result;
	}

	@Test
	public void feedbackRowsAddAndRemoveNatures() throws Exception {
		MongoDatabase db = TaskServer.mongo();
		MongoCollection<Document> dict = db.getCollection("h11_dict_feedback");
		dict.insertMany(Arrays.asList(new Document("word", "头痛").append("nature1", "症状"),
				new Document("word", "咳嗽").append("nature1", "体征"),
				new Document("word", "发热").append("nature1", "症状").append("nature2", "体征"),
				new Document("word", "腹痛").append("nature1", "症状")));
		// The feedback rows go through 筛选反馈表加减词 first. Rows with both flags empty add the nature
		// 症状. Rows with 加词 set and a half-width or full-width slash in 减词 remove it. 乏力, with only
		// 加词 set, leads to no change and no log row.
		TaskServer.runTask("""
				{"taskname": "h11增减字典词语", "datasources": {
					"reader": {"source_type": "debug", "debug_doc": [
							{"词语": "恶心", "加词": "", "减词": ""}, {"词语": "咳嗽", "加词": "", "减词": ""}, {"词语": "头痛", "加词": "", "减词": ""},
							{"词语": "发热", "加词": "是", "减词": "/"}, {"词语": "腹痛", "加词": "是", "减词": "／"}, {"词语": "呕吐", "加词": "是", "减词": "/"},
							{"词语": "乏力", "加词": "是", "减词": ""}],
						"prehandlers": [{"筛选反馈表加减词": {"target": "词语", "nature": "症状", "addKey": "加词", "removeKey": "减词"}}]},
					"writter": {"source_type": "mongodb", "db_conf": "local", "tablename": "h11_dict_feedback", "write_mode": "complex_handle"},
					"log_writter": {"source_type": "mongodb", "db_conf": "local", "tablename": "h11_dict_feedback_log", "write_mode": "insert_new"}},
				"routers": [{"from_path": "$", "to_path": "$", "key": ["word"], "handlers": ["增减字典词语"]}]}
				""");
		// 发热 keeps only 体征. 腹痛 disappears, because removing its only nature leaves nothing. 咳嗽
		// gains 症状 after its existing 体征.
		assertEquals("[发热:体征, 咳嗽:体征,症状, 头痛:症状, 恶心:症状]", words(dict).toString());
		// Cases that change nothing are still logged as 成功, with the reason in des: 已存在 for a
		// nature already present and 未找到该词 for a word that is not in the dictionary.
		assertEquals("[恶心|症状|加词|成功|, 咳嗽|症状|加词|成功|, 头痛|症状|加词|成功|已存在, 发热|症状|减词|成功|, 腹痛|症状|减词|成功|, 呕吐|症状|减词|成功|未找到该词]",
				log(db.getCollection("h11_dict_feedback_log"), "word", "nature", "type", "status", "des").toString());
	}

	@Test
	public void deleteWordsAndEditDictionary() throws Exception {
		MongoDatabase db = TaskServer.mongo();
		MongoCollection<Document> dict = db.getCollection("h11_dict_edit");
		// 甲 is split across two documents on purpose, one for each nature, to test how a word
		// stored in several documents is handled.
		dict.insertMany(Arrays.asList(new Document("word", "甲").append("nature1", "症状"), new Document("word", "甲").append("nature1", "部位"),
				new Document("word", "丙").append("nature1", "症状"), new Document("word", "丁").append("nature1", "部位")));
		// Each reader document passes through two routers, first 增减字典词语2 and then 编辑词典词语. The
		// second uses the nature 症状 and a sign document whose fields are added to the entries it
		// writes.
		TaskServer.runTask("""
				{"taskname": "h11编辑词典词语", "datasources": {
					"reader": {"source_type": "debug", "debug_doc": [{"word": "甲", "处理意见": "删词"}, {"word": "乙", "处理意见": "加词"},
						{"word": "丙", "处理意见": "加词"}, {"word": "丁", "处理意见": ""}]},
					"writter": {"source_type": "mongodb", "db_conf": "local", "tablename": "h11_dict_edit", "write_mode": "complex_handle"},
					"log_writter": {"source_type": "mongodb", "db_conf": "local", "tablename": "h11_dict_edit_log", "write_mode": "insert_new"}},
				"routers": [{"from_path": "$", "to_path": "$", "key": ["word"], "handlers": ["增减字典词语2"]},
					{"from_path": "$", "to_path": "$", "key": ["word"], "handlers": [{"编辑词典词语": {"nature": "症状", "wordTitle": "word", "operationTitle": "处理意见", "sign": {"来源": "反馈"}}}]}]}
				""");
		// 甲 is expected to be gone completely, although one of its documents held 部位. 丁, whose
		// 处理意见 is empty, still gains 症状. 乙 is created with 症状 alone.
		assertEquals("[丁:部位,症状, 丙:症状, 乙:症状]", words(dict).toString());
		// The sign field 来源 is expected both on the new entry 乙 and on the existing entry 丁 that
		// gained a nature.
		assertEquals("反馈", dict.find(new Document("word", "乙")).first().getString("来源"));
		assertEquals("反馈", dict.find(new Document("word", "丁")).first().getString("来源"));
		// Only status is compared here. 丙, which already had 症状, is logged as 已存在 instead of 成功.
		assertEquals("[甲|成功, 乙|成功, 丙|已存在, 丁|成功]", log(db.getCollection("h11_dict_edit_log"), "word", "status").toString());

		// 只有编辑词典词语时, 删词去掉该词性, 没有别的词性就删掉该词
		MongoCollection<Document> dict2 = db.getCollection("h11_dict_edit2");
		dict2.insertMany(Arrays.asList(new Document("word", "戊").append("nature1", "症状").append("nature2", "部位"), new Document("word", "己").append("nature1", "症状")));
		TaskServer.runTask("""
				{"taskname": "h11编辑词典词语2", "datasources": {
					"reader": {"source_type": "debug", "debug_doc": [{"word": "戊", "处理意见": "删词"}, {"word": "己", "处理意见": "删词"}]},
					"writter": {"source_type": "mongodb", "db_conf": "local", "tablename": "h11_dict_edit2", "write_mode": "complex_handle"},
					"log_writter": {"source_type": "mongodb", "db_conf": "local", "tablename": "h11_dict_edit2_log", "write_mode": "insert_new"}},
				"routers": [{"from_path": "$", "to_path": "$", "key": ["word"], "handlers": [{"编辑词典词语": {"nature": "症状", "wordTitle": "word", "operationTitle": "处理意见"}}]}]}
				""");
		// words stops at the first missing numbered field, so "戊:部位" means the remaining 部位 is now
		// stored as nature1.
		assertEquals("[戊:部位]", words(dict2).toString());
		assertEquals("[戊|成功, 己|成功]", log(db.getCollection("h11_dict_edit2_log"), "word", "status").toString());
	}
}
