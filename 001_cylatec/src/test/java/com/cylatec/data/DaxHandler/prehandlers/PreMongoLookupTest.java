/*
 * Seeds several small collections and runs a chain of lookup prehandlers over one Mongo document.
 * Joins against patients and visits are followed by loading the record text, the hospital name and
 * a discharge diagnosis, and finally building OID and NPOID. A second test loads a record when
 * recordid sits inside a compound _id.
 */
package com.cylatec.data.DaxHandler.prehandlers;

import static org.junit.Assert.assertEquals;

import com.cylatec.data.DaX.TaskServer;
import com.mongodb.client.MongoDatabase;

import org.apache.commons.codec.digest.DigestUtils;
import org.bson.Document;
import org.junit.Test;

/**
 * 按记录到mongodb查数据的模块: JoinMongoTable、加载mongodb文档、获得医院、导出数据, 以及生成OID
 */
public class PreMongoLookupTest {

	@Test
	public void lookupsAndOID() throws Exception {
		MongoDatabase db = TaskServer.mongo();
		// 症状 and 症状开始位置 in 实体 feed the position hash in the OID.
		db.getCollection("h10_lookup_in").insertOne(Document.parse("{RID:'R1', pid:'P1', recordType:'入院记录', 段落标题:'现病史', 实体类型:'症状',"
				+ " 实体:{症状:'头痛', 症状开始位置:'12'}}"));
		db.getCollection("h10_patients").insertOne(Document.parse("{PID:'P1', 姓名:'张三', 性别:'男'}"));
		db.getCollection("h10_records").insertOne(Document.parse("{_id:'R1', hospitalId:'H1', text:'头痛三天'}"));
		db.getCollection("h10_hospitals").insertOne(Document.parse("{_id:'H1', name:'湘雅医院'}"));
		db.getCollection("h10_hispro").insertOne(Document.parse("{RID:'R1', 出院诊断:'偏头痛'}"));
		db.getCollection("h10_visits").insertOne(Document.parse("{RID:'R1', 科室:'内科'}"));
		// The projected join stores only 姓名 in join_doc. The SQL-style joins merge the joined
		// fields into the root and record each joined _id as join_idN. 加载mongodb文档 reads
		// query_reader by RID into fetch_doc. 获得医院 goes from RecordDB's hospitalId to HospitalDB's
		// name. 导出数据 copies 出院诊断 from hisprodb.
		TaskServer.runTask("""
				{"taskname": "查mongodb", "datasources": {
					"reader": {"source_type": "mongodb", "db_conf": "local", "tablename": "h10_lookup_in", "prehandlers": [
						{"JoinMongoTable": {"join": "pid", "on": "PID", "join_table": "h10_patients", "project": {"姓名": 1, "_id": 0}}},
						{"JoinMongoTable": {"join": "pid", "on": "PID", "join_table": "h10_patients", "is_sql_join": true}},
						{"JoinMongoTable": {"join": "RID", "on": "RID", "join_table": "h10_visits", "is_sql_join": true}},
						"加载mongodb文档", "获得医院", {"导出数据": {"key": "出院诊断"}},
						{"生成OID": {"rtype_path": "recordType", "anchor_path": "段落标题", "cspos_path": "实体", "otype1_path": "实体类型", "rid_path": "RID"}}]},
					"query_reader": {"source_type": "mongodb", "db_conf": "local", "tablename": "h10_records"},
					"query_readers": {
						"RecordDB": {"source_type": "mongodb", "db_conf": "local", "tablename": "h10_records"},
						"HospitalDB": {"source_type": "mongodb", "db_conf": "local", "tablename": "h10_hospitals"},
						"hisprodb": {"source_type": "mongodb", "db_conf": "local", "tablename": "h10_hispro"}},
					"writter": {"source_type": "mongodb", "db_conf": "local", "tablename": "h10_lookup_out", "write_mode": "insert_new"}},
				"routers": [{"from_path": "$", "to_path": "$"}]}
				""");

		Document doc = db.getCollection("h10_lookup_out").find().first();
		assertEquals(new Document("姓名", "张三"), doc.get("join_doc"));
		assertEquals("P1 张三 男", doc.get("PID") + " " + doc.get("姓名") + " " + doc.get("性别"));
		// The patient _id is the ObjectId that Mongo generated on insert, stored as its hex
		// string.
		assertEquals(db.getCollection("h10_patients").find().first().getObjectId("_id").toString(), doc.get("join_id0"));
		// 第二个SQL式join放进下一个空位
		assertEquals(db.getCollection("h10_visits").find().first().getObjectId("_id").toString() + " 内科", doc.get("join_id1") + " " + doc.get("科室"));
		assertEquals("头痛三天", ((Document) doc.get("fetch_doc")).get("text"));
		assertEquals("湘雅医院", doc.get("医院"));
		assertEquals("偏头痛", doc.get("出院诊断"));
		// The P segment is the MD5 of word and start position joined by an underscore, here 头痛_12.
		String pos = DigestUtils.md5Hex("头痛_12");
		// 实体类型 症状 gives O1症状, and with no second type O2 is na. NPOID is the same string without
		// the P segment.
		assertEquals("v2_T1_D02_P" + pos + "_O1症状_O2na_RR1", doc.get("OID"));
		assertEquals("v2_T1_D02_O1症状_O2na_RR1", doc.get("NPOID"));
	}

	@Test
	public void fetchMongoDocByRecordidInId() throws Exception {
		TaskServer.mongo().getCollection("h10_fetch_records").insertOne(Document.parse("{_id:'R7', text:'咳嗽'}"));
		// The debug document's _id is a subdocument; its recordid R7 selects the record whose text
		// is copied into fetch_doc.
		TaskServer.runTask("""
				{"taskname": "加载mongodb文档", "datasources": {
					"reader": {"source_type": "debug", "debug_doc": {"_id": {"recordid": "R7", "段": 1}}, "prehandlers": ["加载mongodb文档"]},
					"query_reader": {"source_type": "mongodb", "db_conf": "local", "tablename": "h10_fetch_records"},
					"writter": {"source_type": "mongodb", "db_conf": "local", "tablename": "h10_fetch_out", "write_mode": "insert_new"}},
				"routers": [{"from_path": "$", "to_path": "$"}]}
				""");
		assertEquals("咳嗽", ((Document) TaskServer.mongo().getCollection("h10_fetch_out").find().first().get("fetch_doc")).get("text"));
	}
}
