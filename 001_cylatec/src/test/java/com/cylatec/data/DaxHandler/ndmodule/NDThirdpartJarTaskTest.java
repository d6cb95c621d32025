/*
 * Runs two tasks through TaskServer, in this order. The first loads a two-line drug code file
 * through the third-party jar tool module. The second reads a one-row CSV, encodes its 药名 with
 * both the drug and the diagnosis encoders, and upserts the result into MongoDB. The final
 * assertion only passes if the codes loaded by the first task are still there for the second, so
 * the two runTask calls must keep this order.
 */
package com.cylatec.data.DaxHandler.ndmodule;

import static org.junit.Assert.assertEquals;

import com.cylatec.data.DaX.TaskServer;
import com.mongodb.client.MongoCollection;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.bson.Document;
import org.junit.Test;

/**
 * 运行第三方Jar包工具: 运行./data/libs/sdr1.jar里用药归类.SDRTool的run(替身见stubs/sdr1), 它载入的编码供对数据编码(用药)使用
 */
public class NDThirdpartJarTaskTest {

	@Test
	public void runsToolOfDataLibs() throws Exception {
		File dir = TaskServer.tempDir();
		File codes = new File(dir, "用药编码.txt");
		FileUtils.writeStringToFile(codes, "阿莫西林 J01CA04\n二甲双胍 A10BA02\n", StandardCharsets.UTF_8);
		// The code file path is placed into the task JSON with formatted, so the same file written
		// just above is the one the jar tool reads.
		TaskServer.runTask("""
				{"taskname": "h3运行第三方Jar包工具", "datasources": {"reader": {"source_type": "no_data_module", "module_name": "运行第三方Jar包工具"}},
				"jarFile": "sdr1.jar", "classpath": "用药归类.SDRTool", "filename": "%s"}
				""".formatted(codes.getPath()));

		// 同一任务里先后用两个jar(sdr1.jar, sdi3.jar)的工具
		File in = new File(dir, "in.csv");
		FileUtils.writeStringToFile(in, "药名\n阿莫西林胶囊\n", StandardCharsets.UTF_8);
		TaskServer.runTask("""
				{"taskname": "h3对数据编码用药", "datasources": {
					"reader": {"source_type": "csv", "filename": "%s", "charset": "UTF-8", "prehandlers": [
						{"对数据编码": {"type": "用药", "word_path": "药名", "generated_path": "用药编码"}},
						{"对数据编码": {"type": "诊断", "word_path": "药名", "generated_path": "诊断编码"}}]},
					"writter": {"source_type": "mongodb", "db_conf": "local", "tablename": "h3_用药编码", "write_mode": "upsert_one"}},
				"routers": [{"from_path": "用药编码", "to_path": "用药编码", "key": ["药名"]}]}
				""".formatted(in.getPath()));

		MongoCollection<Document> out = TaskServer.mongo().getCollection("h3_用药编码");
		// Only the drug code is checked. 阿莫西林胶囊 is expected to match the loaded 阿莫西林 entry, and
		// the code is stored as a document with J01CA04 under code0 rather than as a plain string.
		assertEquals(new Document("code0", "J01CA04"), out.find(new Document("药名", "阿莫西林胶囊")).first().get("用药编码"));
	}
}
