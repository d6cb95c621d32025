/*
 * Checks the Mongo readers that walk several sources in turn. mongodb_tablelist reads a list of
 * collections one after another. mongodb_list reads one collection from each database in a list,
 * addressed either by host or by db_conf. mongodb_tasks must end when its query matches nothing.
 * Rows are read back through DSMongoReaderTest.readToCsv, and after each list read the
 * /query_progress reply is checked for its total.
 */
package com.cylatec.data.DaX.reader;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.TaskServer;
import com.mongodb.MongoClient;

import java.util.Arrays;

import org.bson.Document;
import org.junit.Test;

/**
 * mongodb_tablelist逐表读, mongodb_list逐库读, mongodb_tasks在没有待处理数据时结束
 */
public class DSMongoListReadersTest {

	@Test
	public void tableListAndDbListReadOneAfterAnother() throws Exception {
		TaskServer.mongo().getCollection("h6_list_a").insertOne(new Document("n", "a1"));
		TaskServer.mongo().getCollection("h6_list_b").insertOne(new Document("n", "b1").append("科", "内"));
		TaskServer.mongo().getCollection("h6_list_b").insertOne(new Document("n", "b2").append("科", "外"));
		// sort and limit apply per collection: with n ascending and limit 1, h6_list_a yields a1
		// and h6_list_b yields b1 only, cutting b2.
		assertEquals(Arrays.asList("n", "a1", "b1"), DSMongoReaderTest.readToCsv("{\"source_type\": \"mongodb_tablelist\", \"db_conf\": \"local\","
				+ " \"tablename_list\": [\"h6_list_a\", \"h6_list_b\"], \"sort\": {\"n\": 1}, \"limit\": 1}", "n"));
		assertEquals(-1, TaskServer.post("/query_progress", new JSONObject()).getIntValue("currentTaskTotalCount"));//各表总数不明, 合起来也不明

		// The rows must live in databases h6_db1 and h6_db2 on the local server, so a direct
		// client is opened for the inserts and closed by try-with-resources before the read.
		try (MongoClient client = new MongoClient("127.0.0.1", 27017)) {
			client.getDatabase("h6_db1").getCollection("t").insertOne(new Document("n", "x1"));
			client.getDatabase("h6_db2").getCollection("t").insertOne(new Document("n", "y1"));
		}
		// One row per database, in list order: x1 from h6_db1 then y1 from h6_db2.
		assertEquals(Arrays.asList("n", "x1", "y1"), DSMongoReaderTest.readToCsv("{\"source_type\": \"mongodb_list\", \"host\": \"127.0.0.1:27017\","
				+ " \"dbname\": [\"h6_db1\", \"h6_db2\"], \"tablename\": \"t\"}", "n"));
		assertEquals(-1, TaskServer.post("/query_progress", new JSONObject()).getIntValue("currentTaskTotalCount"));
		// 用db_conf时, 库名仍是列表里的
		assertEquals(Arrays.asList("n", "x1", "y1"), DSMongoReaderTest.readToCsv("{\"source_type\": \"mongodb_list\", \"db_conf\": \"local\","
				+ " \"dbname\": [\"h6_db1\", \"h6_db2\"], \"tablename\": \"t\"}", "n"));
	}

	@Test
	public void tasksReaderEndsWhenNothingIsPending() throws Exception {
		// The only doc's 状态 differs from the queried 待处理, so nothing is pending; the test needs
		// runTask to return and a read count of 0.
		TaskServer.mongo().getCollection("h6_tasks").insertOne(new Document("状态", "完成"));
		JSONObject progress = TaskServer.runTask("{\"datasources\": {\"reader\": {\"source_type\": \"mongodb_tasks\", \"db_conf\": \"local\", \"tablename\": \"h6_tasks\","
				+ " \"query\": {\"状态\": \"待处理\"}}, \"writter\": {\"source_type\": \"empty\"}}}");
		assertEquals(0, progress.getIntValue("currentTaskReadCount"));
	}
}
