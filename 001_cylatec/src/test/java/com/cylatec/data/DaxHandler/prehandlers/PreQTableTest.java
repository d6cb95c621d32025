/*
 * Checks four Q-table prehandlers end to end via TaskServer.runTask. Each test uses its own
 * database on the local Mongo server, with one collection per Q table type. A test seeds those
 * collections with Document.parse, then runs a task whose reader is a debug document list. Its
 * query reader or writer is a mongodb_qtype source on that database. The test then reads the
 * collections or the writer table back. The tests cover patient basic info and best answers,
 * default final values, applying feedback results, storing feedback rows, and setting a batch
 * number on every row of an RID.
 */
package com.cylatec.data.DaxHandler.prehandlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.cylatec.data.DaX.TaskServer;
import com.mongodb.MongoClient;
import com.mongodb.client.MongoDatabase;

import java.util.Arrays;

import org.bson.Document;
import org.junit.Test;

/**
 * Q表模块: 查询QDC病案基本信息、设置DQC默认数据、更新DQC反馈数据、Q表-存储反馈表、HDP存储后更新批次号
 */
public class PreQTableTest {

	/**
	 * One client shared by the class, connected to the same host and port that the tasks'
	 * mongodb_qtype sources name.
	 */
	static final MongoClient client = new MongoClient("127.0.0.1", 27017);

	/** Q表按类型命名, 每个测试用自己的库 */
	static MongoDatabase qdb(String name) throws Exception {
		// The task server is started before the database is returned; test data goes through this
		// client rather than TaskServer.mongo().
		TaskServer.start();
		return client.getDatabase(name);
	}

	@Test
	public void patientBasicInfoAndDefaultFinalResult() throws Exception {
		MongoDatabase q = qdb("h10_qdc");
		// P1's three records list 男 twice and 女 once, and the P2 record must not appear in P1's
		// info.
		q.getCollection("QDO性别").insertMany(Arrays.asList(Document.parse("{PID:'P1', RID:'R1', '最终-性别':'男'}"),
				Document.parse("{PID:'P1', RID:'R2', '最终-性别':'男'}"), Document.parse("{PID:'P1', RID:'R3', '最终-性别':'女'}"),
				Document.parse("{PID:'P2', RID:'R4', '最终-性别':'女'}")));
		q.getCollection("QDO地址").insertMany(Arrays.asList(Document.parse("{PID:'P1', 地址类型:'出生地', '最终-地址值':'湖南省'}"),
				Document.parse("{PID:'P1', 地址类型:'现住址', '最终-地址值':'未提及'}")));
		// The two timestamps are inserted newest first, so earliest and latest have to be chosen
		// by value rather than by insertion order.
		q.getCollection("QDO记录时间戳").insertMany(Arrays.asList(Document.parse("{PID:'P1', '最终-记录时间戳':'2020-05-01 08:00:00'}"),
				Document.parse("{PID:'P1', '最终-记录时间戳':'2019-03-01 08:00:00'}")));
		TaskServer.runTask("""
				{"taskname": "查询QDC病案基本信息", "datasources": {
					"reader": {"source_type": "debug", "debug_doc": {"PID": "P1", "Q表类型": "QLA化验", "标准化验名": "血红蛋白", "化验结果": "120",
						"DQC反馈提交时间": "2024-01-02", "QC单行审结果（化验名称）": "Y"}, "prehandlers": ["查询QDC病案基本信息", "设置DQC默认数据"]},
					"query_reader": {"source_type": "mongodb_qtype", "host": "127.0.0.1:27017", "dbname": "h10_qdc"},
					"writter": {"source_type": "mongodb", "db_conf": "local", "tablename": "h10_qdc_out", "write_mode": "insert_new"}},
				"routers": [{"from_path": "$", "to_path": "$"}]}
				""");

		// The writer table holds the single debug document after both prehandlers have run in the
		// listed order.
		Document doc = TaskServer.mongo().getCollection("h10_qdc_out").find().first();
		assertEquals("血红蛋白", doc.get("最终-标准化验名"));
		assertEquals("120", doc.get("最终-化验结果"));
		// A final field with no source value is filled with 未提及, while values present in the input
		// are copied into their 最终- fields.
		assertEquals("未提及", doc.get("最终-标准化验单位"));
		// The feedback submission time and the review result field are removed from the written
		// document.
		assertFalse(doc.containsKey("DQC反馈提交时间") || doc.containsKey("QC单行审结果（化验名称）"));
		Document info = (Document) doc.get("patient_basic_info");
		assertEquals("P1", info.get("query_pid"));
		// The per-type info keeps every value from the patient's rows as a list.
		assertEquals(Arrays.asList("男", "男", "女"), ((Document) info.get("QDO性别")).get("最终-性别"));
		Document best = (Document) info.get("best_answer");
		// The best answer takes the majority value, 男 with two of three records.
		assertEquals("男", best.get("最终-性别"));
		// Address rows are turned into separate best-answer keys by their 地址类型, and a 未提及 value is
		// kept as it is.
		assertEquals("湖南省", best.get("最终-出生地"));
		assertEquals("未提及", best.get("最终-现住址"));
		assertEquals("2019-03-01 08:00:00", best.get("最终-记录时间戳-最早"));
		assertEquals("2020-05-01 08:00:00", best.get("最终-记录时间戳-最晚"));
	}

	@Test
	public void updateQDCFeedbackSetsFinalValues() throws Exception {
		MongoDatabase q = qdb("h10_feedback");
		// R1's admission timestamp is 2021-06-01, so the age result 40 is turned into birth year
		// 2021 - 40 = 1981.
		q.getCollection("QDO记录时间戳").insertOne(Document.parse("{RID:'R1', 时间类型:'入院', 记录时间戳:'2021-06-01 08:00:00'}"));
		// R1 has two birth-year rows, one by year and one by age, and R2 has one row.
		q.getCollection("QDO出生年").insertMany(Arrays.asList(Document.parse("{RID:'R1', 时间类型:'出生年', 出生年:'未提及'}"),
				Document.parse("{RID:'R1', 时间类型:'年龄', 出生年:''}"), Document.parse("{RID:'R2', 时间类型:'出生年', 出生年:'1970'}")));
		q.getCollection("QDO婚姻状况").insertMany(Arrays.asList(Document.parse("{RID:'R1', 婚姻类型:'婚姻', 婚姻状况:'未提及'}"),
				Document.parse("{RID:'R2', 婚姻类型:'婚姻', 婚姻状况:'未婚'}")));
		TaskServer.runTask("""
				{"taskname": "更新DQC反馈数据", "datasources": {
					"reader": {"source_type": "debug", "debug_doc": [
						{"OID": "o1", "RID": "R1", "Q表类型": "QDO出生年", "时间类型": "年龄", "QC单行审结果": "40.0", "备注": "按年龄推算", "DQC反馈提交时间": "2024-01-02"},
						{"OID": "o2", "RID": "R1", "Q表类型": "QDO婚姻状况", "婚姻类型": "婚姻", "QC单行审结果": "已婚"},
						{"OID": "o3", "RID": "R2", "Q表类型": "QDO婚姻状况", "婚姻类型": "婚姻", "QC单行审结果": "结婚了"},
						{"RID": "R2", "Q表类型": "QDO出生年", "时间类型": "出生年", "QC单行审结果": "1980"}],
						"prehandlers": ["更新DQC反馈数据"]},
					"query_readers": {"Q系列表": {"source_type": "mongodb_qtype", "host": "127.0.0.1:27017", "dbname": "h10_feedback"}},
					"writter": {"source_type": "empty"}}}
				""");

		Document age = q.getCollection("QDO出生年").find(Document.parse("{RID:'R1', 时间类型:'年龄'}")).first();
		// The matched age row takes 备注, the submission time and the raw result 40.0 exactly as
		// given.
		assertEquals("按年龄推算 2024-01-02 40.0", age.get("备注") + " " + age.get("DQC反馈提交时间") + " " + age.get("QC单行审结果"));
		// Every R1 birth-year row, not only the matched one, gets the derived final year 1981 and
		// QCCode Q0.
		for (Document doc : q.getCollection("QDO出生年").find(new Document("RID", "R1"))) {
			assertEquals("1981 Q0", doc.get("最终-出生年") + " " + doc.get("QCCode"));
		}
		// The R2 feedback row has no OID, and neither the final year nor the review result is
		// written to R2.
		Document noOID = q.getCollection("QDO出生年").find(new Document("RID", "R2")).first();
		assertNull(noOID.get("最终-出生年"));
		assertNull(noOID.get("QC单行审结果"));
		assertEquals("已婚", q.getCollection("QDO婚姻状况").find(new Document("RID", "R1")).first().get("最终-婚姻状况"));
		// 结婚了 is stored as the review result but does not become a final marriage value, while 已婚
		// on R1 does.
		Document illegal = q.getCollection("QDO婚姻状况").find(new Document("RID", "R2")).first();
		assertEquals("结婚了", illegal.get("QC单行审结果"));
		assertNull(illegal.get("最终-婚姻状况"));
	}

	@Test
	public void restoreDQCFeedbackUpdatesOrCreatesRows() throws Exception {
		MongoDatabase q = qdb("h10_restore");
		// Seeds an existing R1 出生地 address row marked createTime old, and an R3 gender row.
		q.getCollection("QDO地址").insertOne(Document.parse("{RID:'R1', 地址类型:'出生地', 地址值:'湖北省', createTime:'old'}"));
		q.getCollection("QDO性别").insertOne(Document.parse("{RID:'R3', 性别:'女'}"));
		TaskServer.runTask("""
				{"taskname": "Q表-存储反馈表", "datasources": {
					"reader": {"source_type": "debug", "debug_doc": [
						{"OID": "SO1", "RID": "R1", "Q表类型": "QDO地址", "地址类型": "出生地", "QC单行审结果": "湖南省"},
						{"OID": "SO2", "RID": "R1", "Q表类型": "QDO地址", "地址类型": "现住址", "QC单行审结果": "广东省", "备注": "新增"},
						{"OID": "SO9", "RID": "R2", "Q表类型": "QDR用药", "QC单行审结果（用药名称）": "阿司匹林"},
						{"OID": "SO5", "Q表类型": "QDO性别", "QC单行审结果": "男"}],
						"prehandlers": ["Q表-存储反馈表"]},
					"query_readers": {"Q系列表": {"source_type": "mongodb_qtype", "host": "127.0.0.1:27017", "dbname": "h10_restore"}},
					"writter": {"source_type": "empty"}}}
				""");

		Document updated = q.getCollection("QDO地址").find(Document.parse("{RID:'R1', 地址类型:'出生地'}")).first();
		// Matching RID and 地址类型 update the existing row in place: the result is added, while 地址值
		// and createTime stay unchanged.
		assertEquals("湖南省 湖北省 old", updated.get("QC单行审结果") + " " + updated.get("地址值") + " " + updated.get("createTime"));
		// 没有对应的行时新建
		Document address = q.getCollection("QDO地址").find(Document.parse("{RID:'R1', 地址类型:'现住址'}")).first();
		// With no 现住址 row for R1, a new row is created carrying the note and notCalculate true.
		assertEquals("广东省 新增 true", address.get("QC单行审结果") + " " + address.get("备注") + " " + address.get("notCalculate"));
		// The new row's createTime equals its updateTime.
		assertEquals(address.get("updateTime"), address.get("createTime"));
		// The medication row lands in a collection that was not seeded, findable by its OID, with
		// its column-specific result field.
		Document drug = q.getCollection("QDR用药").find(new Document("OID", "SO9")).first();
		assertEquals("阿司匹林", drug.get("QC单行审结果（用药名称）"));
		// 没有RID的行按OID存, 不改别的行
		assertNull(q.getCollection("QDO性别").find(new Document("RID", "R3")).first().get("QC单行审结果"));
		// The row without RID is stored under its OID and leaves R3's gender row without a result.
		assertEquals("男", q.getCollection("QDO性别").find(new Document("OID", "SO5")).first().get("QC单行审结果"));
	}

	@Test
	public void batchNoIsSetOnAllRowsOfRID() throws Exception {
		MongoDatabase q = qdb("h10_batch");
		// Two R1 rows and one R2 row all start with batch B1.
		q.getCollection("QDO性别").insertMany(Arrays.asList(Document.parse("{RID:'R1', batchNo:'B1'}"),
				Document.parse("{RID:'R1', batchNo:'B1'}"), Document.parse("{RID:'R2', batchNo:'B1'}")));
		// Here the Q tables are the writer. The first debug row carries a new batchNo and a tag;
		// the second has neither.
		TaskServer.runTask("""
				{"taskname": "HDP存储后更新批次号", "datasources": {
					"reader": {"source_type": "debug", "debug_doc": [{"Q表类型": "QDO性别", "RID": "R1", "batchNo": "B2", "tag": "复核"},
						{"Q表类型": "QDO性别", "RID": "R2"}], "prehandlers": ["HDP存储后更新批次号"]},
					"writter": {"source_type": "mongodb_qtype", "host": "127.0.0.1:27017", "dbname": "h10_batch"}}}
				""");

		StringBuilder rows = new StringBuilder();
		for (Document doc : q.getCollection("QDO性别").find()) {
			rows.append(doc.get("RID")).append(doc.get("batchNo")).append(doc.get("tag")).append(' ');
		}
		// Both R1 rows get B2 and the tag, while the R2 row, whose input had no batchNo, keeps B1
		// and no tag.
		assertEquals("R1B2复核 R1B2复核 R2B1null ", rows.toString());
	}
}
