package com.cylatec.data.DaxHandler.ndmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.TaskServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import fi.iki.elonen.NanoHTTPD;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * 发送HTTP请求 和 启动多任务: 任务把JSON POST给本机一个记录请求的小HTTP服务
 */
public class NDHttpTasksTest {

	/** 记录收到的 "路径 请求体" */
	private final List<String> posts = new CopyOnWriteArrayList<String>();
	private NanoHTTPD server;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port. The anonymous subclass's serve runs on server
		// threads, which is why posts is a CopyOnWriteArrayList.
		server = new NanoHTTPD("127.0.0.1", 0) {
			@Override
			public Response serve(IHTTPSession session) {
				HashMap<String, String> files = new HashMap<String, String>();
				try {
					// For a plain POST, NanoHTTPD puts the raw body under the key postData in the
					// map.
					session.parseBody(files);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
				// Parsing and re-serializing the body with fastjson gives compact JSON, so the
				// assertions don't depend on the sender's spacing.
				posts.add(session.getUri() + " " + JSONObject.parseObject(files.get("postData")).toJSONString());
				return newFixedLengthResponse(Response.Status.OK, "application/json", "{\"code\":\"0\"}");
			}
		};
		server.start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void httpPostSendsThePostBodyToTheUrl() throws Exception {
		TaskServer.runTask("{\"taskname\":\"h4发送HTTP请求\",\"datasources\":{\"reader\":{\"source_type\":\"no_data_module\",\"module_name\":\"发送HTTP请求\"}},"
				+ "\"task\":{\"url\":\"http://127.0.0.1:" + server.getListeningPort() + "/notify\",\"post\":{\"消息\":\"完成\"}}}");
		assertEquals("[/notify {\"消息\":\"完成\"}]", posts.toString());

		// An empty url is expected to fail the task, with taskError returning the message about
		// task.url.
		JSONObject answer = TaskServer.taskError(JSONObject.parseObject("{\"taskname\":\"h4发送HTTP请求无url\","
				+ "\"datasources\":{\"reader\":{\"source_type\":\"no_data_module\",\"module_name\":\"发送HTTP请求\"}},\"task\":{\"url\":\"\",\"post\":{}}}"));
		assertTrue(answer.toJSONString(), answer.toJSONString().contains("task内参数‘url’不能为空"));
	}

	@Test
	public void oneKeyTaskStartsEachTaskOnTheDaxService() throws Exception {
		// Each entry in targets replaces 【#taskname#】 in the post template, and each filled post
		// is sent to /start_trans_data on the given port, one request per target in list order.
		TaskServer.runTask("{\"taskname\":\"h4启动多任务\",\"datasources\":{\"reader\":{\"source_type\":\"no_data_module\",\"module_name\":\"启动多任务\","
				+ "\"port\":" + server.getListeningPort() + "}},\"tasks\":[{\"type\":\"通过任务名启动多任务\",\"post\":{\"taskname\":\"【#taskname#】\"},\"targets\":[\"甲\",\"乙\"]}]}");
		assertEquals("[/start_trans_data {\"taskname\":\"甲\"}, /start_trans_data {\"taskname\":\"乙\"}]", posts.toString());
	}

	@Test
	public void oneKeyTaskFillsThePostFromTheTemplet() throws Exception {
		File templet = new File(TaskServer.tempDir(), "模板.xlsx");
		try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(templet)) {
			Sheet sheet = wb.createSheet();
			sheet.createRow(0).createCell(0).setCellValue("target");
			sheet.getRow(0).createCell(1).setCellValue("code");
			sheet.createRow(1).createCell(0).setCellValue("甲");
			sheet.getRow(1).createCell(1).setCellValue("4002");
			wb.write(out);
		}
		String task = "{\"taskname\":\"h4启动多任务模板\",\"datasources\":{\"reader\":{\"source_type\":\"no_data_module\",\"module_name\":\"启动多任务\",\"port\":"
				+ server.getListeningPort() + "}},\"tasks\":[{\"type\":\"多任务\",\"templetPath\":\"" + templet.getPath() + "\",\"post\":%s,\"targets\":[\"%s\"]}]}";
		// 模板值是数字, 占位符也在较长的字符串里
		TaskServer.runTask(String.format(task, "{\"taskname\":[\"【#code#】\",\"导出【#code#】\"]}", "甲"));
		assertEquals("[/start_trans_data {\"taskname\":[4002,\"导出4002\"]}]", posts.toString());
		// 模板里没有的目标或列: 报出是哪个
		String[][] bads = { { "{\"taskname\":\"【#code#】\"}", "乙", "模板文件没有目标:乙" }, { "{\"taskname\":\"【#编码#】\"}", "甲", "没有指定列 ‘编码’" } };
		for (String[] bad : bads) {
			JSONObject answer = TaskServer.taskError(JSONObject.parseObject(String.format(task, bad[0], bad[1])));
			assertTrue(answer.toJSONString(), answer.toJSONString().contains(bad[2]));
		}
	}
}
