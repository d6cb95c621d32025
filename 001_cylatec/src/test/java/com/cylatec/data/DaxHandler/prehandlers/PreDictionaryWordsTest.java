/*
 * Exercises five dictionary prehandlers, each through one TaskServer task with debug input, and
 * checks the MongoDB collections or files they produce. rows formats every document of a
 * collection, sorted by word, as the chosen values joined by "|". Missing fields therefore appear
 * as null, and the row order does not depend on insertion order.
 */
package com.cylatec.data.DaxHandler.prehandlers;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.TaskServer;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.bson.Document;
import org.junit.Test;

/**
 * 词典相关的前置处理器: 筛选表加减词、更新词性、更新词典、预测新词
 */
public class PreDictionaryWordsTest {

	/** 表里每个文档按keys取值, 用|连接 */
	private static List<String> rows(MongoCollection<Document> collection, String... keys) {
		List<String> result = new ArrayList<String>();
		for (Document doc : collection.find().sort(new Document("word", 1))) {
			String line = "";
			for (String key : keys) {
				// doc.get is used instead of getString, so non-string values such as the numeric
				// index are printed as well as text.
				line += (line.isEmpty() ? "" : "|") + doc.get(key);
			}
			result.add(line);
		}
		return result;
	}

	@Test
	public void filterTableRowsToAddOrRemove() throws Exception {
		TaskServer.runTask("""
				{"taskname": "h11筛选表加减词", "datasources": {
					"reader": {"source_type": "debug", "debug_doc": [{"词": "头痛", "删除": ""}, {"词": "发热", "删除": "/"}, {"词": "", "删除": ""}, {"词": "咳嗽", "删除": "／"}],
						"prehandlers": [{"筛选表加减词": {"word": "词", "nature": "症状", "target": "删除"}}]},
					"writter": {"source_type": "mongodb", "db_conf": "local", "tablename": "h11_cg_words", "write_mode": "insert_new"}},
				"routers": [{"from_path": "$", "to_path": "$"}]}
				""");
		// The first input row is numbered 2 and the fourth is 5, and the row with an empty word is
		// skipped without a row of its own. A half-width or full-width slash under 删除 marks 减词,
		// and an empty value marks 加词.
		assertEquals("[3|减词|发热|症状, 5|减词|咳嗽|症状, 2|加词|头痛|症状]",
				rows(TaskServer.mongo().getCollection("h11_cg_words"), "index", "type", "word", "nature").toString());
	}

	@Test
	public void feedbackRowsWithoutWordAreSkipped() throws Exception {
		TaskServer.runTask("""
				{"taskname": "h11筛选反馈表加减词", "datasources": {
					"reader": {"source_type": "debug", "debug_doc": [{"词语": "头痛", "加词": ""}, {"词语": "", "加词": ""}, {"加词": "是", "减词": "/"}],
						"prehandlers": [{"筛选反馈表加减词": {"target": "词语", "nature": "症状", "addKey": "加词", "removeKey": "减词"}}]},
					"writter": {"source_type": "mongodb", "db_conf": "local", "tablename": "h11_cgo_words", "write_mode": "insert_new"}},
				"routers": [{"from_path": "$", "to_path": "$"}]}
				""");
		// Both rows without a usable word are dropped: the one with an empty 词语 and the one with
		// no 词语 key at all. That leaves 头痛 with index 2.
		assertEquals("[2|加词|头痛]", rows(TaskServer.mongo().getCollection("h11_cgo_words"), "index", "type", "word").toString());
	}

	@Test
	public void natureUpdateReplacesTheNatureInTheDictionary() throws Exception {
		MongoCollection<Document> dict = TaskServer.mongo().getCollection("h11_nature_dict");
		dict.insertMany(Arrays.asList(new Document("word", "头痛").append("nature1", "症状"),
				new Document("word", "发热").append("nature1", "症状").append("nature2", "体征"),
				new Document("word", "头部").append("nature1", "部位"), new Document("word", "咳嗽").append("nature1", "体征")));
		TaskServer.runTask("""
				{"taskname": "h11更新词性", "datasources": {
					"reader": {"source_type": "debug", "debug_doc": [{"词": "头痛", "审核": "通过"}, {"词": "咳嗽", "审核": ""}, {"词": "乏力", "审核": "不通过"}, {"词": "恶心"}],
						"prehandlers": [{"更新词性": {"nature": "症状", "wordTitle": "词", "checkTitle": "审核", "check": "通过"}}]},
					"query_reader": {"source_type": "mongodb", "db_conf": "local", "tablename": "h11_nature_dict"},
					"writter": {"source_type": "debug"}},
				"routers": [{"from_path": "$", "to_path": "$"}]}
				""");
		// 更新词性 makes the passing listed words the holders of 症状. 发热 is not listed, so it loses 症状
		// and keeps 体征 as nature1. 咳嗽, with an empty check, and 恶心, with no check field, gain 症状.
		// 乏力, marked 不通过, is not added. 头部, which never had 症状, is untouched.
		assertEquals("[发热|体征|null, 咳嗽|体征|症状, 头痛|症状|null, 头部|部位|null, 恶心|症状|null]", rows(dict, "word", "nature1", "nature2").toString());
	}

	@Test
	public void wordsUpdateRebuildsTheDictionaryAfterBackup() throws Exception {
		MongoDatabase db = TaskServer.mongo();
		db.getCollection("h11_words").insertOne(new Document("word", "旧词").append("nature1", "症状"));
		File tj = new File(TaskServer.tempDir(), "统计.json");
		TaskServer.runTask("""
				{"taskname": "h11更新词典", "datasources": {
					"reader": {"source_type": "debug", "debug_doc": [
						{"词": "头痛", "在本表（字典版本）内的状态\\n∈有效、无效": "有效", "当前行主词性": "症状"},
						{"词": "头痛", "在本表（字典版本）内的状态\\n∈有效、无效": "有效", "当前行主词性": "体征"},
						{"词": "发热", "在本表（字典版本）内的状态\\n∈有效、无效": "有效", "当前行主词性": "症状"},
						{"词": "咳嗽", "在本表（字典版本）内的状态\\n∈有效、无效": "无效", "当前行主词性": "症状"},
						{"词": "头痛", "在本表（字典版本）内的状态\\n∈有效、无效": "有效", "当前行主词性": "症状"}],
						"prehandlers": [{"更新词典": {"backupName": "h11", "tjResultPath": "%s"}}]},
					"query_reader": {"source_type": "mongodb", "db_conf": "local", "tablename": "h11_words"},
					"writter": {"source_type": "debug"}},
				"routers": [{"from_path": "$", "to_path": "$"}]}
				""".formatted(tj.getPath()));
		// Each valid word appears once, with its natures in the order first seen. The repeated
		// 头痛/症状 rows collapse into one, and the 无效 row for 咳嗽 is left out. The old contents, 旧词
		// included, are replaced.
		assertEquals("[发热|有效|症状|null, 头痛|有效|症状|体征]", rows(db.getCollection("h11_words"), "word", "status", "nature1", "nature2").toString());
		// The previous dictionary is copied into backup_words_ followed by the backupName, here
		// h11.
		assertEquals("[旧词|症状]", rows(db.getCollection("backup_words_h11"), "word", "nature1").toString());
		JSONObject counts = JSONObject.parseObject(FileUtils.readFileToString(tj, StandardCharsets.UTF_8));
		// The statistics file holds three counters. 包含两种词性的计数 is 1 for 头痛, which has 症状 and 体征.
		assertEquals(JSONObject.parseObject("{\"有效状态计数\":1,\"包含两种词性的计数\":1,\"包含三种词性的计数\":0}"), counts);
	}

	@Test
	public void findNewWordsByRules() throws Exception {
		File rule = new File(TaskServer.tempDir(), "rule.json");
		// Rules are keyed by candidate nature. Each has a current pattern and before or after
		// context patterns, matched by words or by natures. local holds a position condition as a
		// string: 1 for 感到, directly before 乏力, and 2- for 三天, two tokens after it.
		FileUtils.writeStringToFile(rule, """
				{"症状": [{"current": [[{"natures": ["n"]}]], "before": [[{"words": ["感到"], "local": "1"}]]}],
				 "体征": [{"current": [[{"words": ["乏力"]}]], "after": [[{"natures": ["时间"], "local": "2-"}]]}]}
				""", StandardCharsets.UTF_8);
		TaskServer.runTask("""
				{"taskname": "h11预测新词", "datasources": {
					"reader": {"source_type": "debug", "debug_doc": {"recordid": "R1", "patientid": "P1", "hospital": "医院甲", "msdata": {"原文位置": [
						{"word": "患者", "nature": "n"}, {"word": "感到", "nature": "v"}, {"word": "乏力", "nature": "n"}, {"word": "有", "nature": "v"}, {"word": "三天", "nature": "时间"}]}},
						"prehandlers": [{"预测新词": {"rulePath": "%s"}}]},
					"writter": {"source_type": "debug"},
					"log_writter": {"source_type": "mongodb", "db_conf": "local", "tablename": "h11_new_words", "write_mode": "insert_new"}},
				"routers": [{"from_path": "$", "to_path": "$"}]}
				""".formatted(rule.getPath()));
		List<String> found = new ArrayList<String>();
		for (Document doc : TaskServer.mongo().getCollection("h11_new_words").find()) {
			found.add(doc.getString("word") + "|" + doc.getString("原词性") + "|" + doc.getString("可能词性") + "|" + doc.getString("上下短文") + "|"
					+ doc.getString("预测方式") + "|" + doc.getString("RID") + "|" + doc.getString("PID") + "|" + doc.getString("中心"));
		}
		// The log order is not relied on, so the rows are sorted before they are compared.
		found.sort(null);
		// Both rules match 乏力, so it is logged twice with its original nature n. 上下短文 joins only
		// the matched tokens, so 有 is skipped. 预测方式 names the rule as
		// nature[index].{current.0+context.0}. RID, PID and 中心 come from recordid, patientid and
		// hospital.
		assertEquals("[乏力|n|体征|乏力三天|体征[0].{current.0+after.0}|R1|P1|医院甲, 乏力|n|症状|感到乏力|症状[0].{current.0+before.0}|R1|P1|医院甲]",
				found.toString());
	}
}
