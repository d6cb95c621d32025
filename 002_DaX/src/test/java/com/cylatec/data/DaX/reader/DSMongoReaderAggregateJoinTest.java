/*
 * Covers two mongodb reader cases written to CSV through csvTask. One is an aggregate pipeline
 * combined with skip and limit, where the order of paging matters. The other is a joinMongoTable
 * join when the reader is configured with db_conf. Each test seeds collections through
 * TaskServer.mongo(), runs the task and reads the CSV back as GBK, the charset every CSV check in
 * these tests decodes with.
 */
package com.cylatec.data.DaX.reader;

import static org.junit.Assert.assertEquals;

import com.cylatec.data.DaX.TaskServer;
import com.mongodb.client.MongoDatabase;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.bson.Document;
import org.junit.Test;

/**
 * mongodb读取: aggregate的分页(先skip后limit), db_conf数据源下的join表
 */
public class DSMongoReaderAggregateJoinTest {

	/**
	 * The routers always copy n and v, while heading is pasted raw into the headings array, so
	 * callers pass names already quoted, e.g. "\"n\", \"v\"".
	 */
	private static String csvTask(File out, String reader, String heading) {
		return "{\"datasources\": {\"reader\": " + reader + ", \"writter\": {\"source_type\": \"csv\", \"filename\": \"" + out.getPath() + "\", \"headings\": [" + heading + "]}},"
				+ "\"routers\": [{\"from_path\": \"n\", \"to_path\": \"n\"}, {\"from_path\": \"v\", \"to_path\": \"v\"}]}";
	}

	@Test
	public void aggregatePageSkipsThenLimits() throws Exception {
		MongoDatabase db = TaskServer.mongo();
		for (int n = 1; n <= 5; n++) {
			db.getCollection("h5_agg_page").insertOne(new Document("n", n));
		}
		File out = new File(TaskServer.tempDir(), "page.csv");
		// n sorted 1..5, skip 1 then limit 2 gives 2 and 3; limiting first would take 1 and 2 and
		// then skip to just 2.
		TaskServer.runTask(csvTask(out, "{\"source_type\": \"mongodb\", \"db_conf\": \"local\", \"tablename\": \"h5_agg_page\", \"aggregate\": [{\"$sort\": {\"n\": 1}}], \"skip\": 1, \"limit\": 2}", "\"n\""));
		assertEquals(Arrays.asList("n", "2", "3"), FileUtils.readLines(out, Charset.forName("GBK")));
	}

	@Test
	public void joinTableUsesTheDbConfSource() throws Exception {
		MongoDatabase db = TaskServer.mongo();
		db.getCollection("h5_join_main").insertOne(new Document("k", "a").append("n", "1"));
		db.getCollection("h5_join_side").insertOne(new Document("k", "a").append("v", "x"));
		File out = new File(TaskServer.tempDir(), "join.csv");
		// is_sql_join with k on k adds v from h5_join_side to the matching h5_join_main doc,
		// giving the row 1,x; the side table is looked up through the same db_conf source.
		TaskServer.runTask(csvTask(out, "{\"source_type\": \"mongodb\", \"db_conf\": \"local\", \"tablename\": \"h5_join_main\","
				+ " \"joinMongoTable\": {\"join\": \"k\", \"on\": \"k\", \"join_table\": \"h5_join_side\", \"is_sql_join\": true}}", "\"n\", \"v\""));
		assertEquals(Arrays.asList("n,v", "1,x"), FileUtils.readLines(out, Charset.forName("GBK")));
	}
}
