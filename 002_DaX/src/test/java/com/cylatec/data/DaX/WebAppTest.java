/*
 * Tests WebApp's command line in two ways. One test launches it as a separate JVM with
 * -forever=false, submits a task over HTTP and waits for the process to exit with code 0. The
 * other writes a task file into ./tasks while the shared TaskServer service is busy, calls
 * WebApp.main with -port=8094 in this JVM, and waits for the output file.
 */
package com.cylatec.data.DaX;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.utils.HttpHelper;

import java.io.File;
import java.nio.charset.Charset;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/**
 * 命令行参数-forever=false: 服务做完一个任务就退出(另起一个进程); 端口8094的服务自己运行./tasks里的任务(有任务在运行时等它结束)
 */
public class WebAppTest {

	@Test
	public void notForeverStopsAfterTheTask() throws Exception {
		// A free port is found by binding port 0 and closing the socket again.
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		File log = new File(TaskServer.tempDir(), "webapp.log");
		// The child process uses the test JVM's java and classpath. Its combined output goes to a
		// log file, so no unread pipe can fill and block it.
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				WebApp.class.getName(), "-port=" + port, "-forever=false").redirectErrorStream(true).redirectOutput(log).start();
		try {
			Request request = new Request.Builder().url("http://127.0.0.1:" + port + "/start_trans_data").post(RequestBody.create(HttpHelper.JSONMediaType,
					"{\"taskname\": \"做完就退出\", \"datasources\": {\"reader\": {\"source_type\": \"debug\", \"debug_doc\": {\"编号\": \"1\"}}, \"writter\": {\"source_type\": \"empty\"}}}")).build();
			String answer = null;
			// Retries every 100 ms while the child is still starting, and rethrows the last error
			// after more than 300 failed tries, about 30 seconds.
			for (int i = 0; answer == null; i++) {
				try (Response response = HttpHelper.client.newCall(request).execute()) {
					answer = response.body().string();
				} catch (Exception e) {
					if (i > 300) throw e;
					Thread.sleep(100);
				}
			}
			assertEquals(answer, "0", JSONObject.parseObject(answer).getString("code"));
			// waitFor returns false if the child is still alive after 60 seconds.
			assertTrue("服务没有退出", process.waitFor(60, TimeUnit.SECONDS));
			assertEquals(0, process.exitValue());
		} finally {
			// Kills the child if an assertion failed before it exited, and has no effect once it
			// is gone.
			process.destroyForcibly();
		}
	}

	@Test
	public void port8094RunsTheTasksFolder() throws Exception {
		File tasks = new File("./tasks");
		File out = new File(TaskServer.tempDir(), "itask.csv");
		// The README example task, with its output redirected to out, is placed in ./tasks before
		// the 8094 service starts.
		FileUtils.writeStringToFile(new File(tasks, "示例.json"), WebServiceTest.exampleTask(out).toJSONString(), "UTF-8");
		try {
			// The script prehandler sleeps 3 seconds so the shared service is still busy when the
			// 8094 service looks at ./tasks.
			JSONObject started = TaskServer.post("/start_trans_data", JSONObject.parseObject("{\"taskname\": \"先占着服务\", \"datasources\": {\"reader\": {\"source_type\": \"debug\", \"debug_doc\": {\"编号\": \"1\"},"
					+ " \"prehandlers\": [{\"script\": {\"function\": \"function(doc) { java.lang.Thread.sleep(3000); }\"}}]}, \"writter\": {\"source_type\": \"text\", \"filename\": \"" + out.getParent() + "/busy.txt\"}}}"));
			assertEquals(started.toJSONString(), "0", started.getString("code"));
			WebApp.main(new String[] {"-port=8094"});
			// Waits up to 300 × 100 ms until the output exists and no task is running.
			for (int i = 0; i < 300 && (!out.exists() || Dax.getInstance().isRunning()); i++) {
				Thread.sleep(100);
			}
			// The CSV example writes GBK, so the file is decoded with that charset.
			assertTrue(FileUtils.readFileToString(out, Charset.forName("GBK")).contains("李四"));
		} finally {
			// Removing ./tasks keeps its task file from being picked up by later runs.
			FileUtils.deleteDirectory(tasks);
		}
	}
}
