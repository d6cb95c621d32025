/*
 * Runs the README CSV example through the shared service, then checks the written file, the
 * progress fields and the last document. exampleTask is also used by WebAppTest.
 */
package com.cylatec.data.DaX;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/**
 * README的CSV示例: 通过服务提交, 查询进度和最后文档
 */
public class WebServiceTest {

	static JSONObject exampleTask(File out) throws Exception {
		// OrderedField keeps the example's key order, and the writter filename is replaced so the
		// output lands in the caller's directory.
		JSONObject task = JSONObject.parseObject(FileUtils.readFileToString(new File("./examples/csv_task.json"), StandardCharsets.UTF_8), Feature.OrderedField);
		task.getJSONObject("datasources").getJSONObject("writter").put("filename", out.getPath());
		return task;
	}

	@Test
	public void csvExampleRunsThroughTheService() throws Exception {
		File out = new File(TaskServer.tempDir(), "people_out.csv");
		JSONObject progress = TaskServer.runTask(exampleTask(out));

		// The expected CRLF endings are swapped for the platform separator, and the file holds a
		// header plus two rows in GBK, matching the write count of 2.
		assertEquals("编号,姓名\r\n1,张三\r\n2,李四\r\n".replace("\r\n", System.lineSeparator()), FileUtils.readFileToString(out, Charset.forName("GBK")));
		assertTrue(progress.getBooleanValue("isLastTaskComplete"));
		assertEquals("合并姓名示例", progress.getString("taskName"));
		assertEquals(2, progress.getIntValue("currentTaskWriteCount"));

		JSONObject lastDoc = TaskServer.post("/query_lastdoc", new JSONObject()).getJSONObject("message");
		// The last document is the second row, so its merged name is 李四.
		assertEquals("李四", lastDoc.getJSONObject("lastdoc预处理后").getString("姓名"));
	}
}
