/*
 * Runs three task-building prehandlers through TaskServer.runTask and compares what they write.
 * Two tests read the written tasks back from Mongo through tasks(). It strips the generated id and
 * creation time so that the JSON can be compared as fixed text. The third test reads the written
 * text file.
 */
package com.cylatec.data.DaxHandler.prehandlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.cylatec.data.DaX.TaskServer;
import com.mongodb.client.MongoCollection;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.bson.Document;
import org.junit.Test;

/**
 * 生成标注任务和答案文件: 过滤增减词组装结构化任务、生成结构化任务数据、转换症状核心词为文本文件
 */
public class PreStructTaskTest {

	/** 去掉_id和随时间变化的create_at, __id只留时间前的部分 */
	private static List<String> tasks(MongoCollection<Document> collection) {
		List<String> result = new ArrayList<String>();
		for (Document doc : collection.find()) {
			doc.remove("_id");
			// Checks that __id ends with an underscore plus create_at before both are normalized;
			// on failure the whole document is shown.
			assertTrue(doc.toJson(), doc.getString("__id").endsWith("_" + doc.getLong("create_at")));
			doc.remove("create_at");
			// Drops the trailing underscore and digits, so R1_review_<create_at> becomes
			// R1_review.
			doc.put("__id", doc.getString("__id").replaceAll("_\\d+$", ""));
			// Reparsing with fastjson and MapSortField sorts keys alphabetically, so the text does
			// not depend on Mongo field order.
			result.add(JSON.toJSONString(JSONObject.parseObject(doc.toJson()), SerializerFeature.MapSortField));
		}
		// Natural string order makes the list independent of the order in which the collection
		// returns documents.
		result.sort(null);
		return result;
	}

	@Test
	public void excelRowsBecomeReviewTasks() throws Exception {
		// Rows whose RID is empty or absent are merged into a single add_review task numbered 加词1
		// to 加词3. R1 becomes its own task. R2 and R3 produce no task.
		TaskServer.runTask("""
				{"taskname": "h11过滤增减词组装结构化任务", "datasources": {
					"reader": {"source_type": "debug", "debug_doc": [
							{"RID": "", "加词": "头晕", "减词": "", "中心": "医院甲"}, {"RID": "", "加词": "耳鸣", "减词": "", "中心": "医院甲"},
							{"加词": "乏力", "减词": "", "中心": "医院甲"},
							{"RID": "R1", "加词": "胸闷", "减词": "/", "结构化反馈": "", "上下文": "患者胸闷三天", "中心": "医院乙"},
							{"RID": "R2", "加词": "气短", "减词": "/", "结构化反馈": "Done", "上下文": "气短"}, {"RID": "R3", "加词": "心慌", "减词": "", "上下文": "心慌"}],
						"prehandlers": [{"过滤增减词组装结构化任务": {"addKey": "加词", "removeKey": "减词", "version": "v2", "tag": "复核"}}]},
					"writter": {"source_type": "mongodb", "db_conf": "local", "tablename": "h11_review_tasks", "write_mode": "upsert_one"}},
				"routers": [{"from_path": "$", "to_path": "$", "key": ["__id"]}]}
				""");
		// The version is put under the 【【联系电话】】 key, the configured tag and each row's 中心 as
		// hospital are copied, and upsert_one keyed by __id leaves one document per id.
		assertEquals("[{\"__id\":\"R1_review\",\"env\":\"review\",\"handled\":\"\",\"hospital\":\"医院乙\",\"info\":{\"【【联系电话】】\":\"v2\",\"【【胸闷】】\":\"患者胸闷三天\"},\"tag\":\"复核\",\"training\":true}, "
				+ "{\"__id\":\"add_review\",\"env\":\"review\",\"handled\":\"\",\"hospital\":\"医院甲\",\"info\":{\"【【加词1】】\":\"头晕\",\"【【加词2】】\":\"耳鸣\",\"【【加词3】】\":\"乏力\",\"【【联系电话】】\":\"v2\"},\"tag\":\"复核\",\"training\":true}]",
				tasks(TaskServer.mongo().getCollection("h11_review_tasks")).toString());
	}

	@Test
	public void createStructTaskFromPaths() throws Exception {
		TaskServer.runTask("""
				{"taskname": "h11生成结构化任务数据", "datasources": {
					"reader": {"source_type": "debug", "debug_doc": [{"词": "头痛", "原文": {"句子": "头痛三天"}}, {"词": "发热"}],
						"prehandlers": [{"生成结构化任务数据": {"targetPath": "词", "contentPath": "原文.句子", "tag": "标注"}}]},
					"writter": {"source_type": "mongodb", "db_conf": "local", "tablename": "h11_struct_tasks", "write_mode": "insert_new"}},
				"routers": [{"from_path": "$", "to_path": "$"}]}
				""");
		// Only the row with a value at 原文.句子 yields a task; the target word is wrapped in 【【】】 as
		// the info key.
		assertEquals("[{\"__id\":\"review\",\"env\":\"review\",\"handled\":\"\",\"info\":{\"【【头痛】】\":\"头痛三天\"},\"tag\":\"标注\",\"training\":true}]",
				tasks(TaskServer.mongo().getCollection("h11_struct_tasks")).toString());
	}

	@Test
	public void coreWordsToTextFile() throws Exception {
		File out = new File(TaskServer.tempDir(), "zz.txt");
		TaskServer.runTask("""
				{"taskname": "h11转换症状核心词为文本文件", "datasources": {
					"reader": {"source_type": "debug", "debug_doc": [{"核心词": "头痛", "编码": 7}, {"编码": 8}, {"核心词": "发热", "编码": 12}],
						"prehandlers": [{"转换症状核心词为文本文件": {"key": "核心词", "value": "编码"}}]},
					"writter": {"source_type": "file", "filename": "%s"}},
				"routers": [{"from_path": "$", "to_path": "$"}]}
				""".formatted(out.getPath()));
		// The row without 核心词 is skipped and codes are zero-padded to three digits, 7 to 007 and
		// 12 to 012; %n matches the platform line separator.
		assertEquals("头痛\t007%n发热\t012%n".formatted(), FileUtils.readFileToString(out, StandardCharsets.UTF_8));
	}
}
