/*
 * Runs three prehandler tasks through PreCheckHandlersTest.run against local Mongo collections.
 * Each test checks the CSV text returned for the listed columns, and some also read the
 * collections afterward. Every test seeds its collection before the task starts, so the handler's
 * query reader finds the data. The first test checks in-place updates of the reader table. The
 * second checks which patients are passed on and which are written to the compare collection. The
 * third checks lookups of context text by a composite EID.
 */
package com.cylatec.data.DaxHandler.prehandlers;

import static org.junit.Assert.assertEquals;

import com.cylatec.data.DaX.TaskServer;
import com.cylatec.data.DaxHandler.prehandlers.check.PreCheckHandlersTest;
import com.mongodb.client.MongoCollection;

import java.util.ArrayList;
import java.util.Arrays;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.junit.Test;

/**
 * 填充病案实体、生成湘雅病案、导出上下文: 到query_reader(s)的Mongo表里查病人或原文
 */
public class PrePatientMongoHandlersTest {

	@Test
	public void fillPatientEntityUpdatesEmptyBirthYearOfReaderTable() throws Exception {
		// Seed rows: P1 holds the placeholder 未提及, P2 already has a year, P3 has an empty year,
		// and R4 has no PID at all.
		MongoCollection<Document> records = TaskServer.mongo().getCollection("h9_fill_records");
		records.insertMany(Arrays.asList(new Document("PID", "P1").append("出生年", "未提及"), new Document("PID", "P2").append("出生年", "1970"),
				new Document("PID", "P3").append("出生年", ""), new Document("RID", "R4")));
		TaskServer.mongo().getCollection("h9_fill_patients").insertMany(Arrays.asList(new Document("PID", "P1").append("出生年", "1980"),
				new Document("PID", "P2").append("出生年", "1999")));
		// Only the document without PID reaches the output; the three PID rows are changed in the
		// reader table instead of being passed on.
		String out = PreCheckHandlersTest.run("""
				"reader": {"source_type": "mongodb", "db_conf": "local", "tablename": "h9_fill_records", "prehandlers": ["填充病案实体"]},
				"query_reader": {"source_type": "mongodb", "db_conf": "local", "tablename": "h9_fill_patients"}
				""", "RID");
		// 有PID的都在表里更新, 不往下传
		assertEquals("RID\nR4\n", out);
		ArrayList<String> years = new ArrayList<String>();
		for (Document doc : records.find(new Document("PID", new Document("$exists", true)))) {
			years.add(doc.getString("出生年"));
		}
		// P1's placeholder becomes 1980 from the patient table. P2 keeps 1970 although the patient
		// table has 1999. P3 stays empty because no P3 patient row exists.
		assertEquals(Arrays.asList("1980", "1970", ""), years);
	}

	@Test
	public void createPatientOnlyForNewPatientIds() throws Exception {
		MongoCollection<Document> patients = TaskServer.mongo().getCollection("h9_xy_patients");
		// P0 is already in the compare collection, and its reader row produces no output line.
		patients.insertOne(new Document("_id", "P0").append("name", "王五"));
		String out = PreCheckHandlersTest.run("""
				"reader": {"source_type": "debug", "debug_doc": [
					{"patientId": "P0", "batchNo": "B1", "info": {"formattedText": [{"value": "王五"}]}},
					{"patientId": "P1", "batchNo": "B1", "info": {"formattedText": [{"value": "张三。"}]}},
					{"patientId": "P2", "batchNo": "B1", "info": {"formattedText": [{"value": "。"}]}},
					{"patientId": "P3", "batchNo": "B1", "info": {"formattedText": [{"value": ""}]}},
					{"patientId": "P3", "batchNo": "B1", "info": {"formattedText": [{"value": "李四"}]}}],
				"prehandlers": ["生成湘雅病案"]},
				"query_readers": {"compareDB": {"source_type": "mongodb", "db_conf": "local", "tablename": "h9_xy_patients"}}
				""", "_id", "name", "source", "userId", "batchNo");
		// P1's trailing full stop is dropped from the name. P2's name becomes empty after that,
		// and P2 is not emitted. The two P3 rows yield one line carrying the non-empty name.
		// source and userId are fixed values and batchNo is copied from the row.
		assertEquals("_id,name,source,userId,batchNo\nP1,张三,Insight导入,import_user_01,B1\nP3,李四,Insight导入,import_user_01,B1\n", out);
		// 没有名字的病人在任务结束时直接存进compareDB
		ArrayList<String> ids = new ArrayList<String>();
		for (Document doc : patients.find()) {
			ids.add(doc.getString("_id") + ":" + doc.getString("name") + ":" + doc.getString("batchNo"));
		}
		// Afterwards the compare collection holds only the untouched P0 and P2, with an empty name
		// and batch B1; the emitted P1 and P3 are not stored here.
		assertEquals(Arrays.asList("P0:王五:null", "P2::B1"), ids);
	}

	@Test
	public void derivedContextFromMsdata() throws Exception {
		// The EID is built as the hex id, then optionally the type, then an index into that type's
		// list under msdata.
		ObjectId id = new ObjectId();
		TaskServer.mongo().getCollection("h9_msdata_context").insertOne(new Document("_id", id).append("msdata",
				new Document("症状", Arrays.asList(new Document("上下文", "头痛三天"), new Document("上下文", "发热一周")))));
		// Row 1 uses a second, never-saved id, so nothing matches and its context is empty. Row 2
		// picks index 1 of the 症状 list. Row 3 has no type segment and still yields element 0's
		// context.
		String out = PreCheckHandlersTest.run("""
				"reader": {"source_type": "debug", "debug_doc": [{"编号": "1", "EID": "%2$s_症状_0"}, {"编号": "2", "EID": "%1$s_症状_1"}, {"编号": "3", "EID": "%1$s_0"}],
					"prehandlers": [{"导出上下文": {"type": "症状"}}]},
				"query_reader": {"source_type": "mongodb", "db_conf": "local", "tablename": "h9_msdata_context"}
				""".formatted(id.toHexString(), new ObjectId().toHexString()), "编号", "上下文");
		assertEquals("编号,上下文\n1,\n2,发热一周\n3,头痛三天\n", out);
	}
}
