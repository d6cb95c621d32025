/*
 * Covers three prehandlers that work through Mongo query readers while the main writer only emits
 * a CSV. 更新ADO烟酒 copies smoking and drinking answers onto every ADO row of the same PID. Q表-存储全表
 * upserts rows into a collection named after the Q表类型 column. 查询未结构化原因 explains why a word was not
 * structured, using msdata and a word dictionary. csv writes each test's input to the same file in
 * tempDir.
 */
package com.cylatec.data.DaxHandler.prehandlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.cylatec.data.DaX.TaskServer;
import com.mongodb.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.bson.Document;
import org.junit.Test;

/**
 * 用Mongo查询读取器的模块: 更新ADO烟酒、Q表-存储全表、查询未结构化原因
 */
public class PreMongoQueryReaderTest {

	/**
	 * Every call overwrites in.csv in the temp dir.
	 */
	private static File csv(String content) throws Exception {
		File in = new File(TaskServer.tempDir(), "in.csv");
		FileUtils.writeStringToFile(in, content, StandardCharsets.UTF_8);
		return in;
	}

	@Test
	public void setADODataUpdatesSmokeAndDrinkOfPID() throws Exception {
		MongoCollection<Document> ado = TaskServer.mongo().getCollection("h2_ado");
		ado.insertMany(Arrays.asList(new Document("PID", "P1").append("RID", "R1").append("吸烟", ""),
				new Document("PID", "P1").append("RID", "R2"), new Document("PID", "P2").append("RID", "R3").append("吸烟", "否")));
		// P1 has two ADO rows; P3 has none.
		File in = csv("患者,是否吸烟,是否饮酒\nP1,是,否\nP3,是,是\n");
		TaskServer.runTask("""
				{"taskname": "更新ADO烟酒", "datasources": {
					"reader": {"source_type": "csv", "filename": "%s", "charset": "UTF-8", "prehandlers": ["更新ADO烟酒"]},
					"query_readers": {"compareDB": {"source_type": "mongodb", "db_conf": "local", "tablename": "h2_ado"}},
					"writter": {"source_type": "csv", "filename": "%s"}},
				"routers": [{"from_path": "患者", "to_path": "患者"}]}
				""".formatted(in.getPath(), new File(in.getParentFile(), "out.csv").getPath()));

		// Both P1 rows are updated, including R1, whose 吸烟 was "", and R2, which lacked the field.
		for (String rid : new String[] { "R1", "R2" }) {
			Document doc = ado.find(new Document("RID", rid)).first();
			assertEquals("是", doc.getString("吸烟"));
			assertEquals("否", doc.getString("饮酒"));
		}
		assertEquals("否", ado.find(new Document("RID", "R3")).first().getString("吸烟"));
		// Still three documents: P2 is untouched, and the P3 row inserts nothing.
		assertEquals(3, ado.countDocuments());
	}

	@Test
	public void restoreFullTableUpsertsWholeRow() throws Exception {
		TaskServer.start();
		// Q表按类型命名, 用单独的库免得和别的测试冲突
		try (MongoClient client = new MongoClient("127.0.0.1", 27017)) {
			MongoCollection<Document> address = client.getDatabase("dax_h2_fulltable").getCollection("QDO地址");
			address.insertOne(new Document("RID", "R1").append("地址类型", "出生地").append("地址值", "湖北省").append("createTime", "old"));
			// O1 matches the stored row on RID and 地址类型 and updates it, and O2 is inserted. O3 has
			// an empty Q表类型 and is not written, which the count of 2 confirms.
			File in = csv("OID,Q表类型,RID,地址类型,地址值,createTime\nO1,QDO地址,R1,出生地,湖南省,new\nO2,QDO地址,R1,现住址,广东省,new\nO3,,R1,籍贯,河南省,\n");
			TaskServer.runTask("""
					{"taskname": "Q表-存储全表", "datasources": {
						"reader": {"source_type": "csv", "filename": "%s", "charset": "UTF-8", "prehandlers": ["Q表-存储全表"]},
						"query_readers": {"Q系列表": {"source_type": "mongodb_qtype", "host": "127.0.0.1:27017", "dbname": "dax_h2_fulltable"}},
						"writter": {"source_type": "csv", "filename": "%s"}},
					"routers": [{"from_path": "OID", "to_path": "OID"}]}
					""".formatted(in.getPath(), new File(in.getParentFile(), "out.csv").getPath()));

			assertEquals(2, address.countDocuments());
			Document updated = address.find(new Document("RID", "R1").append("地址类型", "出生地")).first();
			assertEquals("湖南省", updated.getString("地址值"));
			assertEquals("O1", updated.getString("OID"));
			// The update keeps the stored createTime rather than the CSV's new value, marks the
			// row notCalculate and sets updateTime.
			assertEquals("old", updated.getString("createTime"));
			assertEquals(true, updated.getBoolean("notCalculate"));
			assertNotNull(updated.getString("updateTime"));
			Document inserted = address.find(new Document("RID", "R1").append("地址类型", "现住址")).first();
			assertEquals("广东省", inserted.getString("地址值"));
			// Only presence is checked, not the value.
			assertNotNull(inserted.getString("createTime"));
		}
	}

	@Test
	public void searchNotStructReason() throws Exception {
		MongoDatabase db = TaskServer.mongo();
		db.getCollection("h2_msdata").insertOne(new Document("recordid", "R1").append("msdata", new Document("原文位置", Arrays.asList(
				new Document("word", "患者").append("nature", "n"), new Document("word", "头痛").append("nature", "症状"),
				new Document("word", "三天").append("nature", "时间"), new Document("word", "恶心呕吐").append("nature", "症状")))));
		db.getCollection("h2_words").insertMany(Arrays.asList(new Document("word", "头痛").append("nature1", "部位"),
				new Document("word", "呕吐").append("nature1", "症状"), new Document("word", "三天").append("nature1", "量词").append("nature2", "时间")));
		File in = csv("RID,词语\nR9,头痛\nR1,发热\nR1,恶心\nR1,呕吐\nR1,头痛\nR1,三天\n");
		File out = new File(in.getParentFile(), "out.csv");
		TaskServer.runTask("""
				{"taskname": "查询未结构化原因", "datasources": {
					"reader": {"source_type": "csv", "filename": "%s", "charset": "UTF-8", "prehandlers": [{"查询未结构化原因": {"wordTitle": "词语"}}]},
					"query_readers": {
						"msdata": {"source_type": "mongodb", "db_conf": "local", "tablename": "h2_msdata"},
						"words": {"source_type": "mongodb", "db_conf": "local", "tablename": "h2_words"}},
					"writter": {"source_type": "csv", "filename": "%s", "headings": ["RID", "词语", "未结构化原因"]}},
				"routers": [{"from_path": "RID", "to_path": "RID"}, {"from_path": "词语", "to_path": "词语"}, {"from_path": "未结构化原因", "to_path": "未结构化原因"}]}
				""".formatted(in.getPath(), out.getPath()));

		// Worked reasons: R9 has no msdata. 发热 is missing from the text. 恶心 is in the text but not
		// in the dictionary. 呕吐 is in the dictionary but was only cut as 恶心呕吐. 头痛 is tagged 症状
		// against the dictionary's 部位. 三天 matches nature2 时间, so no known reason applies.
		assertEquals(("RID,词语,未结构化原因\nR9,头痛,未找到结构化数据\nR1,发热,原文中不存在该词\nR1,恶心,词典中不存在该词\n"
				+ "R1,呕吐,分词未切出该词\nR1,头痛,分词词性与词典不一致\nR1,三天,未知原因\n").replace("\n", System.lineSeparator()),
				FileUtils.readFileToString(out, Charset.forName("GBK")));
	}
}
