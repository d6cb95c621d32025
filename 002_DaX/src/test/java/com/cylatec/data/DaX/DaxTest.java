/*
 * End-to-end tests that submit tasks through TaskServer to one service shared by the whole JVM.
 * Tasks therefore run one after another, and /query_lastdoc and /query_progress report whatever
 * the latest task left behind. The last test instead drives an INoDataModule directly against a
 * shell process.
 */
package com.cylatec.data.DaX;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.itrans.INoDataModule;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/**
 * 通过服务提交的任务: 配置出错以后服务仍可用, 空writter, 查看最后文档, 路由@name.path读预装载数据
 */
public class DaxTest {

	/**
	 * The four placeholders are the task name, optional extra top-level fields such as "\"debug\":
	 * false,", the surname and the given name. The prehandler joins 姓 and 名 with an empty
	 * separator, so 张 and 三 give 姓名 张三.
	 */
	private static final String DOC_TASK = "{\"taskname\": \"%s\", %s \"datasources\": {"
			+ "\"reader\": {\"source_type\": \"debug\", \"debug_doc\": {\"姓\": \"%s\", \"名\": \"%s\"},"
			+ " \"prehandlers\": [{\"合并多字段字符串\": {\"data_path\": \"$\", \"combine_fields\": [\"姓\", \"名\"], \"generated_path\": \"姓名\", \"consymbol\": \"\"}}]},"
			+ "\"writter\": {\"source_type\": \"empty\"}}}";

	@Test
	public void badConfigIsReportedAndTheServiceStaysUsable() throws Exception {
		// routers is placed inside datasources rather than at the top level, and the start answer
		// must name that mistake.
		JSONObject bad = JSONObject.parseObject("{\"datasources\": {\"reader\": {\"source_type\": \"debug\"}, \"writter\": {\"source_type\": \"empty\"}, \"routers\": []}}");
		JSONObject answer = TaskServer.post("/start_trans_data", bad);
		assertTrue(answer.toJSONString(), answer.toJSONString().contains("routers配置在了datasources里"));

		// The rejected config leaves nothing running, and the following runTask proves the service
		// still accepts work.
		assertFalse(TaskServer.post("/query_progress", new JSONObject()).getBooleanValue("isRuning"));
		TaskServer.runTask(String.format(DOC_TASK, "配置出错以后", "", "张", "三"));
	}

	@Test
	public void emptyWritterIsTheDummyWritter() throws Exception {
		// A writter with no source_type acts as the dummy writter, and the task still completes.
		JSONObject progress = TaskServer.runTask("{\"taskname\": \"空writter\", \"datasources\": {\"reader\": {\"source_type\": \"debug\", \"debug_doc\": {\"编号\": \"1\"}}, \"writter\": {}}}");
		assertTrue(progress.getBooleanValue("isLastTaskComplete"));
		//dummy writter不读数据
		assertEquals(0, progress.getIntValue("currentTaskReadCount"));
	}

	@Test
	public void lastDocShowsBothDocsInDebugModeAndTheResultOtherwise() throws Exception {
		// Without a debug field the service reports the document both before and after
		// preprocessing.
		TaskServer.runTask(String.format(DOC_TASK, "debug模式", "", "张", "三"));
		JSONObject lastDoc = TaskServer.post("/query_lastdoc", new JSONObject()).getJSONObject("message");
		assertEquals("三", lastDoc.getJSONObject("lastdoc预处理前").getString("名"));
		// The before snapshot lacks 姓名, which shows it was taken before the prehandler ran.
		assertNull(lastDoc.getJSONObject("lastdoc预处理前").get("姓名"));
		assertEquals("张三", lastDoc.getJSONObject("lastdoc预处理后").getString("姓名"));

		// With debug false, only an info field and the processed document are returned.
		TaskServer.runTask(String.format(DOC_TASK, "非debug模式", "\"debug\": false,", "李", "四"));
		lastDoc = TaskServer.post("/query_lastdoc", new JSONObject()).getJSONObject("message");
		assertNotNull(lastDoc.getString("info"));
		assertFalse(lastDoc.containsKey("lastdoc预处理前"));
		assertEquals("李四", lastDoc.getJSONObject("lastdoc预处理后").getString("姓名"));
	}

	@Test
	public void routerAtNameReadsPreloadedData() throws Exception {
		File dir = TaskServer.tempDir();
		// from_path '@ppl.name' reads the name field of the preloaded reader ppl instead of the
		// current document. The text writter then prints router values in order, each followed by
		// a comma, giving "DocAnn,PplBob,".
		TaskServer.runTask("{'datasources': {'pre_readers': {'ppl': {'source_type': 'debug', 'debug_doc': {'name': 'PplBob'}}},"
				+ " 'reader': {'source_type': 'debug', 'debug_doc': {'name': 'DocAnn'}}, 'writter': {'source_type': 'text', 'filename': '" + dir + "/out.txt'}},"
				+ " 'routers': [{'from_path': 'name', 'to_path': 'doc', 'extra': {'int_param1': 0}}, {'from_path': '@ppl.name', 'to_path': 'ppl'}]}");
		assertEquals(Arrays.asList("DocAnn,PplBob,"), FileUtils.readLines(new File(dir, "out.txt"), StandardCharsets.UTF_8));
	}

	@Test(timeout = 60000)
	public void noDataModuleReadsBothOutputsOfTheProcess() throws Exception {
		//外部进程先写满错误输出再写标准输出
		INoDataModule module = new INoDataModule() {
			@Override
			protected void doNoDataTask(JSONObject config) throws Exception {
				// The shell fills stderr with 100000 bytes before writing "ok" to stdout, so
				// output must be drained from both streams for the process to finish. The 60
				// second timeout turns a stall into a failure.
				readProcessOutput(new ProcessBuilder("sh", "-c", "head -c 100000 /dev/zero | tr '\\0' x >&2; echo ok").start());
			}
		};
		module.doDBTask(new JSONObject());
		assertEquals(Arrays.asList("ok"), module.getDBTaskNormalOutputLines());
		// The x characters contain no newline, so they arrive as a single line of 100000
		// characters.
		assertEquals(100000, module.getDBTaskErrorLines().get(0).length());
	}
}
