/*
 * Tests the mongodb reader's options through two shared helpers. seed fills a collection with five
 * docs. readToCsv runs a task whose routers and csv headings use the same field names and returns
 * the written lines decoded as GBK. The cases cover find with query, sort, skip and limit; server
 * aggregation; client-side emap, ereduce and efinal; and joinMongoTable. They also cover
 * reader-only database tasks (out and update), including the rejection of out together with a
 * writter or routers. readToCsv is also used by the list and MySQL reader tests.
 */
package com.cylatec.data.DaX.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.TaskServer;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Sorts;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.bson.Document;
import org.junit.Test;

/**
 * mongodb读取: query/sort/skip/limit, aggregate, 客户端emap/ereduce, joinMongoTable, 数据库任务out和update(out不能和writter, routers同用)
 */
public class DSMongoReaderTest {

	/** 表里放5条: n=1..5, 科室 内,外,内,内,内 */
	static MongoCollection<Document> seed(String table) throws Exception {
		MongoCollection<Document> collection = TaskServer.mongo().getCollection(table);
		// ke[n - 1] assigns the five departments, so 内 holds n = 1, 3, 4, 5 (sum 13) and 外 holds
		// only n = 2; several expectations below rely on these numbers.
		String[] ke = {"内", "外", "内", "内", "内"};
		for (int n = 1; n <= 5; n++) {
			collection.insertOne(new Document("n", n).append("科", ke[n - 1]));
		}
		return collection;
	}

	/** 读取器的结果按表头写成CSV, 返回各行 */
	static List<String> readToCsv(String reader, String... headings) throws Exception {
		File out = new File(TaskServer.tempDir(), "out.csv");
		// The same headings drive both the identity routers and the csv headings, so each named
		// field is copied from the doc and written as one column.
		StringBuilder routers = new StringBuilder();
		for (String h : headings) {
			// The empty-builder check puts commas only between router objects, e.g. headings n, v
			// give {..n..},{..v..}.
			routers.append(routers.length() == 0 ? "" : ",").append("{\"from_path\": \"").append(h).append("\", \"to_path\": \"").append(h).append("\"}");
		}
		TaskServer.runTask("{\"datasources\": {\"reader\": " + reader + ", \"writter\": {\"source_type\": \"csv\", \"filename\": \"" + out.getPath()
				+ "\", \"headings\": [\"" + String.join("\", \"", headings) + "\"]}}, \"routers\": [" + routers + "]}");
		// The first line returned is the csv header row.
		return FileUtils.readLines(out, Charset.forName("GBK"));
	}

	@Test
	public void findAppliesQuerySortSkipAndLimit() throws Exception {
		seed("h6_find");
		// 科=内 matches n 1, 3, 4, 5; sorted descending that is 5, 4, 3, 1, and skip 1 with limit 2
		// leaves 4 and 3.
		assertEquals(Arrays.asList("n", "4", "3"), readToCsv("{\"source_type\": \"mongodb\", \"db_conf\": \"local\", \"tablename\": \"h6_find\","
				+ " \"query\": {\"科\": \"内\"}, \"sort\": [{\"n\": -1}], \"skip\": 1, \"limit\": 2}", "n"));
		// 随机读取时查不到文档
		TaskServer.runTask("{\"datasources\": {\"reader\": {\"source_type\": \"mongodb\", \"db_conf\": \"local\", \"tablename\": \"h6_find\", \"query\": {\"科\": \"无\"}, \"random\": 2},"
				+ " \"writter\": {\"source_type\": \"csv\", \"filename\": \"" + new File(TaskServer.tempDir(), "random.csv").getPath() + "\"}}, \"routers\": [{\"from_path\": \"n\", \"to_path\": \"n\"}]}");
	}

	@Test
	public void aggregateAndClientMapReduce() throws Exception {
		seed("h6_agg");
		// The group yields one doc, so limit 1 cuts nothing. ns holds the pushed values 1, 3, 4, 5
		// and is quoted by the csv writter because it contains commas. 总 is their sum, 13.
		assertEquals(Arrays.asList("科,ns,总", "内,\"[1,3,4,5]\",13"), readToCsv("{\"source_type\": \"mongodb\", \"db_conf\": \"local\", \"tablename\": \"h6_agg\", \"limit\": 1,"
				+ " \"aggregate\": [{\"$match\": {\"科\": \"内\"}}, {\"$group\": {\"_id\": \"$科\", \"ns\": {\"$push\": \"$n\"}, \"总\": {\"$sum\": \"$n\"}}},"
				+ " {\"$project\": {\"_id\": 0, \"科\": \"$_id\", \"ns\": 1, \"总\": 1}}]}", "科", "ns", "总"));
		// 客户端map-reduce: 按科室合计n
		List<String> lines = readToCsv("{\"source_type\": \"mongodb\", \"db_conf\": \"local\", \"tablename\": \"h6_agg\","
				+ " \"emap\": \"function(){ emit(this.科, this.n); }\", \"ereduce\": \"function(k, vs){ return vs[0] + vs[1]; }\"}", "_id", "value");
		assertEquals("_id,value", lines.get(0));
		// ereduce only adds vs[0] and vs[1], yet 内's four values must give 13 and 外's lone value
		// 2. That requires values to be combined two at a time and no reduce for a single value. A
		// trailing .0 is stripped because sums may come back as doubles, and the lines are sorted
		// because key order is not fixed.
		assertEquals(Arrays.asList("内,13", "外,2"), lines.subList(1, 3).stream().map(l -> l.replaceAll("\\.0$", "")).sorted().toList());
		// efinal返回的新值作为结果
		lines = readToCsv("{\"source_type\": \"mongodb\", \"db_conf\": \"local\", \"tablename\": \"h6_agg\", \"emap\": \"function(){ emit(this.科, this.n); }\","
				+ " \"ereduce\": \"function(k, vs){ return vs[0] + vs[1]; }\", \"efinal\": \"function(v, n){ return v * 10; }\"}", "_id", "value");
		// efinal's return value replaces the reduced one: 13 * 10 = 130 and 2 * 10 = 20.
		assertEquals(Arrays.asList("内,130", "外,20"), lines.subList(1, lines.size()).stream().map(l -> l.replaceAll("\\.0$", "")).sorted().toList());
	}

	@Test
	public void joinTableAddsEachMatchingDoc() throws Exception {
		MongoCollection<Document> orders = TaskServer.mongo().getCollection("h6_join_order");
		orders.insertOne(new Document("单号", "o2").append("客户", "c9"));
		orders.insertOne(new Document("单号", "o1").append("客户", "c1"));
		MongoCollection<Document> people = TaskServer.mongo().getCollection("h6_join_people");
		people.insertOne(new Document("cid", "c1").append("名", "张三"));
		people.insertOne(new Document("cid", "c1").append("名", "张三丰"));
		// Each order's 客户 is matched against people.cid. o2 with c9 has no match and stays with an
		// empty join column. o1 matches two people and is emitted once per match, with the joined
		// doc under join_doc.
		assertEquals(Arrays.asList("单号,join_doc.名", "o2,", "o1,张三", "o1,张三丰"), readToCsv("{\"source_type\": \"mongodb\", \"host\": \"127.0.0.1:27017\", \"dbname\": \"dax\","
				+ " \"tablename\": \"h6_join_order\", \"joinMongoTable\": {\"join\": \"客户\", \"on\": \"cid\", \"join_table\": \"h6_join_people\"}}", "单号", "join_doc.名"));
		// join丢掉o2以后, 客户端map-reduce只统计join出的文档
		List<String> lines = readToCsv("{\"source_type\": \"mongodb\", \"db_conf\": \"local\", \"tablename\": \"h6_join_order\", \"emap\": \"function(){ emit(this.客户, 1); }\","
				+ " \"ereduce\": \"function(k, vs){ return vs[0] + vs[1]; }\", \"joinMongoTable\": {\"join\": \"客户\", \"on\": \"cid\", \"join_table\": \"h6_join_people\", \"join_data_required\": true}}", "_id", "value");
		// join_data_required drops the unmatched o2, so only the two joined o1 rows reach emap,
		// each emitting c1 with 1, which sums to 2.
		assertEquals(Arrays.asList("_id,value", "c1,2"), lines.stream().map(l -> l.replaceAll("\\.0$", "")).toList());
		// join字段是长整数或小数
		orders = TaskServer.mongo().getCollection("h6_join_order_n");
		// 3000000000 does not fit in an int and 1.5 is a double; both keys must still match their
		// people docs with those types.
		orders.insertMany(Arrays.asList(new Document("单号", "o3").append("客户", 3000000000L), new Document("单号", "o4").append("客户", 1.5)));
		people = TaskServer.mongo().getCollection("h6_join_people_n");
		people.insertMany(Arrays.asList(new Document("cid", 3000000000L).append("名", "王五"), new Document("cid", 1.5).append("名", "赵六")));
		assertEquals(Arrays.asList("单号,join_doc.名", "o3,王五", "o4,赵六"), readToCsv("{\"source_type\": \"mongodb\", \"db_conf\": \"local\","
				+ " \"tablename\": \"h6_join_order_n\", \"joinMongoTable\": {\"join\": \"客户\", \"on\": \"cid\", \"join_table\": \"h6_join_people_n\"}}", "单号", "join_doc.名"));
	}

	@Test
	public void dbTasksOutAndUpdate() throws Exception {
		MongoCollection<Document> in = seed("h6_task");
		// Reader-only task with no writter or routers: the reader itself writes the aggregate's
		// output into h6_task_out.
		TaskServer.runTask("{\"datasources\": {\"reader\": {\"source_type\": \"mongodb\", \"db_conf\": \"local\", \"tablename\": \"h6_task\", \"out\": \"h6_task_out\","
				+ " \"aggregate\": [{\"$group\": {\"_id\": \"$科\", \"总\": {\"$sum\": \"$n\"}}}]}}}");
		List<Document> sums = TaskServer.mongo().getCollection("h6_task_out").find().sort(Sorts.ascending("_id")).into(new ArrayList<>());
		// Sums follow the seed: 内 1+3+4+5 = 13 and 外 = 2; sorting by _id puts 内 (U+5185) before 外
		// (U+5916).
		assertEquals(Arrays.asList(new Document("_id", "内").append("总", 13), new Document("_id", "外").append("总", 2)), sums);
		// out不能和writter, routers一起用
		String outReader = "{\"source_type\": \"mongodb\", \"db_conf\": \"local\", \"tablename\": \"h6_task\", \"out\": \"h6_task_out2\", \"aggregate\": [{\"$match\": {}}]}";
		// These go straight to /start_trans_data and look for the rejection text in the reply,
		// once with a writter and once with routers.
		assertTrue(TaskServer.post("/start_trans_data", JSONObject.parseObject("{\"datasources\": {\"reader\": " + outReader + ", \"writter\": {\"source_type\": \"empty\"}}}"))
				.toJSONString().contains("out和writter不能同时有内容"));
		assertTrue(TaskServer.post("/start_trans_data", JSONObject.parseObject("{\"datasources\": {\"reader\": " + outReader + "}, \"routers\": [{\"from_path\": \"n\", \"to_path\": \"n\"}]}"))
				.toJSONString().contains("out和routers不能同时有内容"));
		// Neither rejected task ran its aggregate, so the out collection has no docs.
		assertEquals(0, TaskServer.mongo().getCollection("h6_task_out2").countDocuments());

		// multi true updates every doc matching the filter: the four 内 docs get 状态, while the 外
		// doc (n=2) must stay untouched.
		TaskServer.runTask("{\"datasources\": {\"reader\": {\"source_type\": \"mongodb\", \"db_conf\": \"local\", \"tablename\": \"h6_task\","
				+ " \"update\": {\"filter\": {\"科\": \"内\"}, \"set\": {\"状态\": \"完成\"}, \"multi\": true}}}}");
		assertEquals(4, in.countDocuments(new Document("状态", "完成")));
		assertEquals(0, in.countDocuments(new Document("科", "外").append("状态", "完成")));
	}
}
