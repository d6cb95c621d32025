/*
 * Runs one CSV-to-CSV task that applies 校验数字异常 to 体温 with min 35 and max 42, then checks the 体温状态
 * column written for each row.
 */
package com.cylatec.data.DaxHandler.prehandlers.check;

import static org.junit.Assert.assertEquals;

import com.cylatec.data.DaX.TaskServer;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/**
 * 校验数字异常: 非数字或超出min/max的为Abnormal
 */
public class PreCheckNumAbnormalHandlerTest {

	@Test
	public void notANumberOrOutOfRangeIsAbnormal() throws Exception {
		File dir = TaskServer.tempDir();
		File in = new File(dir, "in.csv");
		// Traced through the bounds: 36.5 lies inside and is Normal. abc is not a number. 42.1 is
		// above max and 34 is below min, so rows 2 to 4 are Abnormal.
		FileUtils.writeStringToFile(in, "编号,体温\n1,36.5\n2,abc\n3,42.1\n4,34\n", StandardCharsets.UTF_8);
		File out = new File(dir, "out.csv");
		TaskServer.runTask("""
				{"taskname": "校验数字异常", "datasources": {
					"reader": {"source_type": "csv", "filename": "%s", "charset": "UTF-8", "prehandlers": [{"校验数字异常": {"title": "体温", "min": 35, "max": 42}}]},
					"writter": {"source_type": "csv", "filename": "%s", "headings": ["编号", "体温状态"]}},
				"routers": [{"from_path": "编号", "to_path": "编号"}, {"from_path": "体温状态", "to_path": "体温状态"}]}
				""".formatted(in.getPath(), out.getPath()));

		// The file is compared raw, so the expected "\n" is swapped for the platform separator the
		// CSV writer emits.
		assertEquals("编号,体温状态\n1,Normal\n2,Abnormal\n3,Abnormal\n4,Abnormal\n".replace("\n", System.lineSeparator()),
				FileUtils.readFileToString(out, Charset.forName("GBK")));
	}
}
