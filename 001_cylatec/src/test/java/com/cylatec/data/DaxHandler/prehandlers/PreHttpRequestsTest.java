/*
 * Starts a fresh local HTTP server for each test, on a free port. The server echoes the posted
 * JSON under 收到 and wraps it in an array for URIs ending in /list. One test checks that the HTTP请求
 * prehandler fills placeholders from the document and stores the reply under http_response. The
 * other starts RecordSearchServer on the port from ./dsconfig/es.json and checks the Y/N flag that
 * 查询是否词在病历库里 writes.
 */
package com.cylatec.data.DaxHandler.prehandlers;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.TaskServer;
import com.cylatec.data.DaX.utils.FileHelper;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import fi.iki.elonen.NanoHTTPD;
import org.apache.commons.io.FileUtils;
import org.bson.Document;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.recordsearch.RecordSearchServer;

/**
 * HTTP请求: 在本机任一端口上起一个小HTTP服务, 把收到的JSON原样放在"收到"里返回;
 * 查询是否词在病历库里: 在./dsconfig/es.json配置的端口上启动病历库搜索替身
 */
public class PreHttpRequestsTest {

	/**
	 * Created in startServer and stopped in stopServer around every test.
	 */
	private NanoHTTPD server;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the OS choose a free port; getListeningPort reports it to the task.
		server = new NanoHTTPD("127.0.0.1", 0) {
			@Override
			public Response serve(IHTTPSession session) {
				HashMap<String, String> files = new HashMap<String, String>();
				try {
					// parseBody puts the raw POST body into the map under the key postData.
					session.parseBody(files);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
				// 像JSON服务一样只认严格的JSON(不认单引号)
				JSONObject answer = new JSONObject();
				answer.put("收到", JSON.parseObject(files.get("postData"), JSONObject.class, 0));
				// The /list variant exercises the handler's array-response path.
				String body = session.getUri().endsWith("/list") ? "[" + answer.toJSONString() + "]" : answer.toJSONString();
				return newFixedLengthResponse(Response.Status.OK, "application/json", body);
			}
		};
		server.start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void httpRequestPutsTheAnswerIntoTheDocument() throws Exception {
		// {{病人.id}} and {{年龄}} are replaced with values from the document; age is then read back
		// as the integer 30, so the number keeps its type.
		TaskServer.runTask("""
				{"taskname": "h11HTTP请求", "datasources": {
					"reader": {"source_type": "debug", "debug_doc": {"病人": {"id": "P1"}, "年龄": 30},
						"prehandlers": [{"HTTP请求": {"url": "http://127.0.0.1:%d/patient", "params": {"method": "post", "pid": "{{病人.id}}", "age": "{{年龄}}", "来源": "dax"}}}]},
					"writter": {"source_type": "mongodb", "db_conf": "local", "tablename": "h11_http", "write_mode": "insert_new"}},
				"routers": [{"from_path": "$", "to_path": "$"}]}
				""".formatted(server.getListeningPort()));
		// The reply object is stored under http_response, and the echo under 收到 shows what the
		// server received.
		Document got = TaskServer.mongo().getCollection("h11_http").find().first().get("http_response", Document.class).get("收到", Document.class);
		assertEquals("P1", got.getString("pid"));
		assertEquals(Integer.valueOf(30), got.getInteger("age"));
		assertEquals("dax", got.getString("来源"));

		// 返回JSON数组时也放进http_response
		TaskServer.runTask("""
				{"taskname": "h11HTTP请求数组", "datasources": {
					"reader": {"source_type": "debug", "debug_doc": {"病人": {"id": "P2"}},
						"prehandlers": [{"HTTP请求": {"url": "http://127.0.0.1:%d/list", "params": {"pid": "{{病人.id}}"}}}]},
					"writter": {"source_type": "mongodb", "db_conf": "local", "tablename": "h11_http_list", "write_mode": "insert_new"}},
				"routers": [{"from_path": "$", "to_path": "$"}]}
				""".formatted(server.getListeningPort()));
		List<?> list = TaskServer.mongo().getCollection("h11_http_list").find().first().get("http_response", List.class);
		assertEquals("P2", ((Document) list.get(0)).get("收到", Document.class).getString("pid"));
	}

	@Test
	public void queryUsedWordsAsksTheRecordSearch() throws Exception {
		File sentences = new File(TaskServer.tempDir(), "sentences.txt");
		FileUtils.writeStringToFile(sentences, "患者头痛三天\n无发热\n头部疼痛\n", StandardCharsets.UTF_8);
		// The search server must listen on the port named in es.json, because the handler takes
		// its address from that file.
		URL url = new URL(JSONObject.parseObject(FileHelper.ReadStringFromPath("./dsconfig/es.json")).getString("url"));
		RecordSearchServer search = new RecordSearchServer(url.getPort(), sentences.getPath());
		search.start();
		// The finally block stops the search server even if the task fails, freeing the port for
		// later tests.
		try {
			TaskServer.runTask("""
					{"taskname": "h11查询是否词在病历库里", "datasources": {
						"reader": {"source_type": "debug", "debug_doc": [{"word": "头痛"}, {"word": "鼻塞"}, {"word": "发热"}, {"word": "头疼"}], "prehandlers": ["查询是否词在病历库里"]},
						"writter": {"source_type": "mongodb", "db_conf": "local", "tablename": "h11_used_words", "write_mode": "insert_new"}},
					"routers": [{"from_path": "$", "to_path": "$"}]}
					""");
		} finally {
			search.stop();
		}
		List<String> used = new ArrayList<String>();
		for (Document doc : TaskServer.mongo().getCollection("h11_used_words").find()) {
			used.add(doc.getString("word") + ":" + doc.getString("存在病历库里"));
		}
		// 发热 counts as found even though the sentence is 无发热. 头疼 is absent because the text only
		// has 头痛 and 头部疼痛.
		assertEquals("[头痛:Y, 鼻塞:N, 发热:Y, 头疼:N]", used.toString());
	}
}
