/*
 * Checks the mongodb writter's write modes and key matching, plus the mongodb_qtype writter that
 * routes each doc to a collection named by its Q表类型. The write helper seeds a collection with
 * three old docs (keys 1, 3, 3) and writes PEOPLE (1, 2, 3) through a debug reader with the given
 * options and router. It returns the contents via names as sorted key+name strings. Each mode is
 * thus judged by which old rows changed and which new ones appeared.
 */
package com.cylatec.data.DaX.writter;

import static org.junit.Assert.assertEquals;

import com.cylatec.data.DaX.TaskServer;
import com.mongodb.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Projections;
import com.mongodb.client.model.Sorts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bson.Document;
import org.junit.Test;

/**
 * mongodb写入: 各写入模式(按key更新, 子文档key), drop_first, regex和update_condition; mongodb_qtype按Q表类型分表写入
 */
public class DSMongoWritterTest {

	/**
	 * Key 1 matches one old doc, 2 matches none and 3 matches two, so every write mode shows a
	 * different outcome.
	 */
	private static final String PEOPLE = "[{\"编号\": 1, \"姓名\": \"张三\"}, {\"编号\": 2, \"姓名\": \"李四\"}, {\"编号\": 3, \"姓名\": \"王五\"}]";

	/** 表里原有: 1旧, 3旧, 3旧; 用给定写入模式写入PEOPLE, 返回表里的 编号姓名 */
	static List<String> write(String table, String writterOptions, String router) throws Exception {
		MongoCollection<Document> collection = TaskServer.mongo().getCollection(table);
		collection.insertMany(Arrays.asList(new Document("编号", 1).append("姓名", "旧"), new Document("编号", 3).append("姓名", "旧"), new Document("编号", 3).append("姓名", "旧")));
		TaskServer.runTask("{\"datasources\": {\"reader\": {\"source_type\": \"debug\", \"debug_doc\": " + PEOPLE + "},"
				+ " \"writter\": {\"source_type\": \"mongodb\", \"db_conf\": \"local\", \"tablename\": \"" + table + "\", " + writterOptions + "}},"
				+ " \"routers\": [" + router + "]}");
		return names(collection, "编号", "姓名");
	}

	static List<String> names(MongoCollection<Document> collection, String key, String value) {
		List<String> rows = new ArrayList<>();
		// Sorting by key then value fixes the order; doc.get(key) is concatenated so numeric and
		// string keys both work, and a missing value prints as null.
		for (Document doc : collection.find().sort(Sorts.ascending(key, value))) {
			rows.add(doc.get(key) + doc.getString(value));
		}
		return rows;
	}

	@Test
	public void writeModesUpdateByKey() throws Exception {
		String keyed = "{\"from_path\": \"姓名\", \"to_path\": \"姓名\", \"key\": [\"编号\"]}";
		// update_one updates 1, skips 2 (no match) and changes only one of the two 3 docs.
		assertEquals(Arrays.asList("1张三", "3旧", "3王五"), write("h6_w_update_one", "\"write_mode\": \"update_one\"", keyed));
		// update_all changes both 3 docs.
		assertEquals(Arrays.asList("1张三", "3王五", "3王五"), write("h6_w_update_all", "\"write_mode\": \"update_all\"", keyed));
		// upsert_one additionally inserts 2, still touching one 3 doc only.
		assertEquals(Arrays.asList("1张三", "2李四", "3旧", "3王五"), write("h6_w_upsert_one", "\"write_mode\": \"upsert_one\"", keyed));
		// upsert_new inserts only the unmatched 2 and leaves every existing match unchanged.
		assertEquals(Arrays.asList("1旧", "2李四", "3旧", "3旧"), write("h6_w_upsert_new", "\"write_mode\": \"upsert_new\"", keyed));
		// 多个子文档key(info.PID, info.RID)upsert新文档: 只有一条, 两个key都在
		TaskServer.runTask("{\"datasources\": {\"reader\": {\"source_type\": \"debug\", \"debug_doc\": {\"info\": {\"PID\": \"p2\", \"RID\": \"r2\"}, \"名\": \"乙\"}},"
				+ " \"writter\": {\"source_type\": \"mongodb\", \"db_conf\": \"local\", \"tablename\": \"h6_w_upsert_nested\", \"write_mode\": \"upsert_one\"}},"
				+ " \"routers\": [{\"from_path\": \"名\", \"to_path\": \"名\", \"key\": [\"info.PID\", \"info.RID\"]}, {\"from_path\": \"名\", \"to_path\": \"x.y\", \"key\": [\"info.PID\", \"info.RID\"]}]}");
		// Both routers carry the same key pair, yet exactly one doc results, with info holding PID
		// and RID next to 名 and x.y; _id is excluded so the generated id does not affect equality.
		assertEquals(Arrays.asList(new Document("名", "乙").append("info", new Document("PID", "p2").append("RID", "r2")).append("x", new Document("y", "乙"))),
				TaskServer.mongo().getCollection("h6_w_upsert_nested").find().projection(Projections.excludeId()).into(new ArrayList<>()));
	}

	@Test
	public void insertNewAfterDropFirst() throws Exception {
		// drop_first removes the three old docs before writing, and the empty from/to paths copy
		// whole docs, so only the three new rows remain.
		assertEquals(Arrays.asList("1张三", "2李四", "3王五"), write("h6_w_insert_new", "\"write_mode\": \"insert_new\", \"drop_first\": true", "{\"from_path\": \"\", \"to_path\": \"\"}"));
	}

	@Test
	public void regexKeyMatchesIgnoringCase() throws Exception {
		MongoCollection<Document> collection = TaskServer.mongo().getCollection("lead_w_regex");
		collection.insertOne(new Document("编号", "AB.1").append("姓名", "旧"));
		TaskServer.runTask("{\"datasources\": {\"reader\": {\"source_type\": \"debug\", \"debug_doc\": {\"编号\": \"ab.1\", \"姓名\": \"新\"}},"
				+ " \"writter\": {\"source_type\": \"mongodb\", \"db_conf\": \"local\", \"tablename\": \"lead_w_regex\", \"write_mode\": \"update_one\"}},"
				+ " \"routers\": [{\"from_path\": \"姓名\", \"to_path\": \"姓名\", \"key\": [\"编号\"], \"regex\": true}]}");
		// The case-insensitive key ab.1 finds AB.1; the stored key keeps its original case and
		// only 姓名 changes.
		assertEquals(Arrays.asList("AB.1新"), names(collection, "编号", "姓名"));
		// upsert时按不分大小写的key找已有文档, 更新它而不是再插一条
		collection = TaskServer.mongo().getCollection("lead_w_regex_upsert");
		collection.insertOne(new Document("编号", "AB.1").append("姓名", "旧"));
		TaskServer.runTask("{\"datasources\": {\"reader\": {\"source_type\": \"debug\", \"debug_doc\": {\"编号\": \"ab.1\", \"姓名\": \"新\"}},"
				+ " \"writter\": {\"source_type\": \"mongodb\", \"db_conf\": \"local\", \"tablename\": \"lead_w_regex_upsert\", \"write_mode\": \"upsert_one\"}},"
				+ " \"routers\": [{\"from_path\": \"姓名\", \"to_path\": \"姓名\", \"key\": [\"编号\"], \"regex\": true}]}");
		assertEquals(Arrays.asList("AB.1新"), names(collection, "编号", "姓名"));
		// regex和update_condition同时生效
		collection = TaskServer.mongo().getCollection("lead_w_regex_cond");
		collection.insertMany(Arrays.asList(new Document("编号", "AB.1").append("姓名", "内旧").append("科", "内"), new Document("编号", "AB.1").append("姓名", "外旧").append("科", "外")));
		TaskServer.runTask("{\"datasources\": {\"reader\": {\"source_type\": \"debug\", \"debug_doc\": {\"编号\": \"ab.1\", \"姓名\": \"外新\"}},"
				+ " \"writter\": {\"source_type\": \"mongodb\", \"db_conf\": \"local\", \"tablename\": \"lead_w_regex_cond\", \"write_mode\": \"update_all\"}},"
				+ " \"routers\": [{\"from_path\": \"姓名\", \"to_path\": \"姓名\", \"key\": [\"编号\"], \"regex\": true, \"update_condition\": {\"科\": \"外\"}}]}");
		// Both docs share the key, but update_condition limits even update_all to the 科=外 doc.
		assertEquals(Arrays.asList("AB.1内旧", "AB.1外新"), names(collection, "编号", "姓名"));
	}

	@Test
	public void qtypeWritterWritesEachDocToItsQTable() throws Exception {
		// Both QDR用药 docs share OID o1, and upsert_one leaves a single row o1乙, so the later doc
		// updates the earlier one rather than adding a second row.
		TaskServer.runTask("{\"datasources\": {\"reader\": {\"source_type\": \"debug\", \"debug_doc\": ["
				+ "{\"Q表类型\": \"QDR用药\", \"OID\": \"o1\", \"药\": \"甲\"}, {\"Q表类型\": \"QDO性别\", \"RID\": \"r1\", \"性别\": \"男\"}, {\"Q表类型\": \"QDR用药\", \"OID\": \"o1\", \"药\": \"乙\"}]},"
				+ " \"writter\": {\"source_type\": \"mongodb_qtype\", \"host\": \"127.0.0.1:27017\", \"dbname\": \"h6_qtype\", \"username\": \"\", \"write_mode\": \"upsert_one\"}},"
				+ " \"routers\": [{\"from_path\": \"\", \"to_path\": \"\", \"key\": [\"Q表自动匹配key\"]}]}");
		// The writter was given host and dbname h6_qtype, so a direct client on that server reads
		// the collections named after each type.
		try (MongoClient client = new MongoClient("127.0.0.1", 27017)) {
			MongoDatabase db = client.getDatabase("h6_qtype");
			assertEquals(Arrays.asList("o1乙"), names(db.getCollection("QDR用药"), "OID", "药"));
			assertEquals(Arrays.asList("r1男"), names(db.getCollection("QDO性别"), "RID", "性别"));
		}
	}
}
