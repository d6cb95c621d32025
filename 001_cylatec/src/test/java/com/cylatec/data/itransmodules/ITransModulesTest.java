/*
 * Runs tasks whose mongodb reader names an itrans_module launched via java -jar from ./itranslibs.
 * It checks both the final progress line and what was printed to System.out while the task ran.
 * The reader's connection fields, filterquery, sortquery and limit are handed to the module, and
 * the tests assert on the record count it reports.
 */
package com.cylatec.data.itransmodules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.TaskServer;
import com.mongodb.client.MongoCollection;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.apache.commons.io.output.TeeOutputStream;
import org.bson.Document;
import org.junit.Test;

/**
 * 用java -jar启动的外部程序(./itranslibs/下, 替身见stubs/itrans-*): 计算提取正确信心度、查找相似药物名称
 */
public class ITransModulesTest {

	/**
	 * 运行任务, 返回这期间模块打印到System.out的内容
	 */
	private static String runAndCaptureOutput(String task) throws Exception {
		// The original stream is kept so it can be restored after the task.
		PrintStream out = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		// TeeOutputStream still shows output on the console while buffering a copy. UTF-8 on both
		// the writing and decoding side keeps the Chinese text intact.
		System.setOut(new PrintStream(new TeeOutputStream(out, captured), true, "UTF-8"));
		try {
			JSONObject progress = TaskServer.runTask(task);
			// The whole progress JSON is the failure message, so a failed run shows every field.
			assertEquals(progress.toJSONString(), "dbtask成功完成!", progress.getString("dbtaskOutputLastLine"));
		} finally {
			// Restored in finally so a failed assertion does not leave System.out redirected for
			// later tests.
			System.setOut(out);
		}
		return captured.toString("UTF-8");
	}

	@Test
	public void hyseperatorReadsFilteredSortedMsdata() throws Exception {
		MongoCollection<Document> msdata = TaskServer.mongo().getCollection("msdata");
		// Only n=1 and n=3 are 内科 with 时间 on or after 2020-01-01. n=5 is from 2019, and the 外科
		// rows have no 时间. With limit 3, the expected count is 2.
		msdata.insertMany(Arrays.asList(new Document("h3科室", "内科").append("n", 1).append("时间", "2020-03-01 08:00:00"),
				new Document("h3科室", "外科").append("n", 2), new Document("h3科室", "内科").append("n", 3).append("时间", "2020-05-01 08:00:00"),
				new Document("h3科室", "外科").append("n", 4), new Document("h3科室", "内科").append("n", 5).append("时间", "2019-05-01 08:00:00")));
		// host已带端口; filterquery(值里有空格), sortquery作为参数传给外部程序
		String output = runAndCaptureOutput("""
				{"taskname": "h3计算提取正确信心度", "datasources": {"reader": {"source_type": "mongodb", "itrans_module": "计算提取正确信心度",
					"host": "127.0.0.1:27017", "dbname": "dax", "username": "", "password": "", "limit": 3,
					"filterquery": {"h3科室": "内科", "时间": {"$gte": "2020-01-01 00:00:00"}}, "sortquery": {"n": -1}}}}
				""");
		assertTrue(output, output.contains("dax.msdata读到2条"));
	}

	@Test
	public void medicineReadsDrugCollection() throws Exception {
		MongoCollection<Document> drugs = TaskServer.mongo().getCollection("实体_用药");
		// Dropping first makes the count exactly the two inserted names.
		drugs.drop();
		drugs.insertMany(Arrays.asList(new Document("药名", "阿莫西林胶囊"), new Document("药名", "布洛芬缓释胶囊")));
		// Here host has no port; it comes from the separate port key instead.
		String output = runAndCaptureOutput("""
				{"taskname": "h3查找相似药物名称", "datasources": {"reader": {"source_type": "mongodb", "itrans_module": "查找相似药物名称",
					"host": "127.0.0.1", "port": 27017, "dbname": "dax", "username": "", "password": ""}}}
				""");
		assertTrue(output, output.contains("dax.实体_用药读到2条"));
	}
}
