/*
 * Loads diagnosis codes and then drug codes through the 更新编码 module. It then runs a CSV of three
 * diagnosis names through both encoders and checks the upserted MongoDB documents field by field.
 * Both code sets must be loaded before the encoding task runs. The diagnosis set must also survive
 * the later drug load, because the assertions read both 编码 and 用药编码 from the same document.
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
 * 更新编码(诊断, 用药)载入编码文件, 之后对数据编码用它们给诊断名编码(./data/libs/sdi3.jar, sdr1.jar, 替身见stubs/sdtools)
 */
public class NDUpdateCodeTaskTest {

	@Test
	public void updatedCodesEncodeData() throws Exception {
		File dir = TaskServer.tempDir();
		File codes = new File(dir, "诊断编码.txt");
		// The code file is tab-separated, one name and code per line, written as UTF-8.
		FileUtils.writeStringToFile(codes, "2型糖尿病\tE11\n糖尿病\tE14\n高血压\tI10\n", StandardCharsets.UTF_8);
		TaskServer.runTask("""
				{"taskname": "h3更新编码", "datasources": {"reader": {"source_type": "no_data_module", "module_name": "更新编码",
					"type": "诊断", "filename": "%s", "weight": 2}}}
				""".formatted(codes.getPath()));
		// 再给用药(sdr1.jar)载入编码, 诊断(sdi3.jar)载入的编码仍在
		File drugCodes = new File(dir, "用药编码.txt");
		FileUtils.writeStringToFile(drugCodes, "糖尿病用药\tA10\n", StandardCharsets.UTF_8);
		TaskServer.runTask("""
				{"taskname": "h3更新编码用药", "datasources": {"reader": {"source_type": "no_data_module", "module_name": "更新编码",
					"type": "用药", "filename": "%s"}}}
				""".formatted(drugCodes.getPath()));

		File in = new File(dir, "in.csv");
		FileUtils.writeStringToFile(in, "诊断\n糖尿病\n高血压病\n骨折\n", StandardCharsets.UTF_8);
		// Two routers copy the generated code documents to the output, each keyed on 诊断, so the
		// upsert_one writer keeps one document per diagnosis name.
		TaskServer.runTask("""
				{"taskname": "h3对数据编码", "datasources": {
					"reader": {"source_type": "csv", "filename": "%s", "charset": "UTF-8",
						"prehandlers": [{"对数据编码": {"type": "诊断", "word_path": "诊断", "generated_path": "编码"}},
							{"对数据编码": {"type": "用药", "word_path": "诊断", "generated_path": "用药编码"}}]},
					"writter": {"source_type": "mongodb", "db_conf": "local", "tablename": "h3_诊断编码", "write_mode": "upsert_one"}},
				"routers": [{"from_path": "编码", "to_path": "编码", "key": ["诊断"]}, {"from_path": "用药编码", "to_path": "用药编码", "key": ["诊断"]}]}
				""".formatted(in.getPath()));

		MongoCollection<Document> out = TaskServer.mongo().getCollection("h3_诊断编码");
		// For 糖尿病 there are two expected codes: E14 as code0 and E11 as code1. E14 comes from the
		// exact entry and E11 from the longer 2型糖尿病 entry, so several matching entries become
		// numbered codes.
		assertEquals(new Document("code0", "E14").append("code1", "E11"), out.find(new Document("诊断", "糖尿病")).first().get("编码"));
		assertEquals(new Document("code0", "A10"), out.find(new Document("诊断", "糖尿病")).first().get("用药编码"));
		// 高血压病 is not in the code file word for word, yet it is expected to get I10 from the 高血压
		// entry.
		assertEquals(new Document("code0", "I10"), out.find(new Document("诊断", "高血压病")).first().get("编码"));
		// A name with no matching entry still gets an empty document under 编码, not a missing
		// field.
		assertEquals(new Document(), out.find(new Document("诊断", "骨折")).first().get("编码"));
	}
}
