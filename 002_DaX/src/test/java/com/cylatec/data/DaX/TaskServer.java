package com.cylatec.data.DaX;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.cylatec.data.DaX.utils.HttpHelper;
import com.mongodb.MongoClient;
import com.mongodb.client.MongoDatabase;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 测试用: 在本机启动内存MongoDB(127.0.0.1:27017, 即ds.json的数据源)和DaX服务, 像客户端一样提交任务
 */
public class TaskServer {

	/**
	 * -1 marks the fixture as not started, and a positive value is the service port.
	 */
	private static int port = -1;
	private static MongoClient mongoClient;

	public static synchronized void start() throws Exception {
		if (port > 0) {
			return;
		}
		MongoServer mongoServer = new MongoServer(new MemoryBackend());
		// Binding the fixed port fails if something already listens on 27017.
		mongoServer.bind("127.0.0.1", 27017);
		mongoClient = new MongoClient("127.0.0.1", 27017);
		// Binding port 0 lets the system choose a free port, which is closed again and then handed
		// to WebApp.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		new WebApp(port);
	}

	public static MongoDatabase mongo() throws Exception {
		start();
		return mongoClient.getDatabase("dax");
	}

	public static JSONObject post(String uri, JSONObject body) throws Exception {
		start();
		Request request = new Request.Builder().url("http://127.0.0.1:" + port + uri)
				.post(RequestBody.create(HttpHelper.JSONMediaType, body.toJSONString())).build();
		try (Response response = HttpHelper.client.newCall(request).execute()) {
			// OrderedField keeps the reply's keys in the order the server sent them.
			return JSONObject.parseObject(response.body().string(), Feature.OrderedField);
		}
	}

	/**
	 * 提交任务并等到它结束, 返回/query_progress的结果
	 */
	public static JSONObject startTask(JSONObject task) throws Exception {
		JSONObject started = post("/start_trans_data", task);
		assertEquals(started.toJSONString(), "0", started.getString("code"));
		JSONObject progress;
		// After 120 seconds the last progress is returned even if still running, and runTask's
		// isRuning assertion then fails.
		long end = System.currentTimeMillis() + 120000;
		do {
			// Polls every 100 ms.
			Thread.sleep(100);
			progress = post("/query_progress", new JSONObject());
		} while (progress.getBooleanValue("isRuning") && System.currentTimeMillis() < end);
		return progress;
	}

	/**
	 * 提交任务, 要求它正常结束
	 */
	public static JSONObject runTask(JSONObject task) throws Exception {
		JSONObject progress = startTask(task);
		// Any lastErrorInfo fails the test, with the whole progress shown as the message.
		assertNull(progress.toJSONString(), progress.get("lastErrorInfo"));
		assertEquals(progress.toJSONString(), false, progress.getBooleanValue("isRuning"));
		return progress;
	}

	public static JSONObject runTask(String json) throws Exception {
		return runTask(JSONObject.parseObject(json, Feature.OrderedField));
	}

	/**
	 * 提交一个会出错的任务, 返回启动时的回答或进度; 任务结束时的错误在它停止运行之后才放进lastErrorInfo, 所以等到错误出现
	 */
	public static JSONObject taskError(JSONObject task) throws Exception {
		JSONObject answer = post("/start_trans_data", task);
		// The loop stops when the start answer has a code other than "0", when an error appears,
		// or after 100 polls of about 10 seconds in all. A config rejected at start returns its
		// answer at once without polling.
		for (int i = 0; i < 100 && "0".equals(answer.getString("code")) && answer.get("lastErrorInfo") == null; i++) {
			Thread.sleep(100);
			answer = post("/query_progress", new JSONObject());
		}
		return answer;
	}

	/**
	 * 在target下建一个新目录放测试文件
	 */
	public static File tempDir() throws Exception {
		File target = new File("target");
		target.mkdirs();
		// Each call makes a fresh uniquely named directory under target, and nothing here deletes
		// it.
		return Files.createTempDirectory(target.toPath(), "task").toFile();
	}
}
