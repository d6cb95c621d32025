/*
 * Writes a one-row UTF-8 CSV, routes its 名称 column through 删除字符串两端的字符 with the character set "*#",
 * and checks the GBK output file.
 */
package com.cylatec.data.DaxHandler.posthandlers;

import static org.junit.Assert.assertEquals;

import com.cylatec.data.DaX.TaskServer;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/**
 * 删除字符串两端的字符: 只删两端, 中间的保留
 */
public class PostRemoveBothSideCharsTest {

	@Test
	public void removesCharsOnlyAtBothEnds() throws Exception {
		File dir = TaskServer.tempDir();
		File in = new File(dir, "in.csv");
		// The value starts and ends with a mix of both characters from the set and also has a * in
		// the middle.
		FileUtils.writeStringToFile(in, "编号,名称\n1,*#头*痛#*\n", StandardCharsets.UTF_8);
		File out = new File(dir, "out.csv");
		TaskServer.runTask("""
				{"taskname": "删除字符串两端的字符", "datasources": {
					"reader": {"source_type": "csv", "filename": "%s", "charset": "UTF-8"},
					"writter": {"source_type": "csv", "filename": "%s", "headings": ["编号", "名称"]}},
				"routers": [{"from_path": "编号", "to_path": "编号"},
					{"from_path": "名称", "to_path": "名称", "handlers": [{"删除字符串两端的字符": {"要删除的字符": "*#"}}]}]}
				""".formatted(in.getPath(), out.getPath()));

		// All leading and trailing characters from the set are removed, in any mix of order. The
		// inner * between 头 and 痛 stays, giving 头*痛.
		assertEquals("编号,名称\n1,头*痛\n".replace("\n", System.lineSeparator()), FileUtils.readFileToString(out, Charset.forName("GBK")));
	}
}
