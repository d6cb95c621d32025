/*
 * Runs a task whose debug reader feeds three inline records through the 单行自检 prehandler (type 婚姻,
 * field 婚姻状况), writes each RID with its derived 婚姻状况状态 to a CSV file, and compares that file with
 * the expected codes.
 */
package com.cylatec.data.DaxHandler.check.marry;

import static org.junit.Assert.assertEquals;

import com.cylatec.data.DaX.TaskServer;

import java.io.File;
import java.nio.charset.Charset;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/**
 * 单行自检(婚姻): 婚姻状况在婚姻范围内且实体个数为1为S0, 不在范围内为S1, 未提及却有实体为S2
 */
public class CheckMarrySingleRowTest {

	@Test
	public void answersTheSingleRowCode() throws Exception {
		// The file lives in the TaskServer temp directory and is passed to the csv writer as its
		// filename, so the test reads back exactly what the task wrote.
		File out = new File(TaskServer.tempDir(), "婚姻自检.csv");
		TaskServer.runTask("{\"taskname\":\"h4单行自检婚姻\",\"datasources\":{\"reader\":{\"source_type\":\"debug\",\"debug_doc\":["
				+ "{\"RID\":\"h4-M1\",\"记录类型\":\"入院记录\",\"婚姻状况\":\"已婚\",\"婚姻状况锚点区域实体结果个数\":1},"
				+ "{\"RID\":\"h4-M2\",\"记录类型\":\"出院记录\",\"婚姻状况\":\"单身\",\"婚姻状况锚点区域实体结果个数\":1},"
				+ "{\"RID\":\"h4-M3\",\"记录类型\":\"入院记录\",\"婚姻状况\":\"未提及\",\"婚姻状况锚点区域实体结果个数\":1}],"
				+ "\"prehandlers\":[{\"单行自检\":{\"type\":\"婚姻\",\"title\":\"婚姻状况\"}}]},"
				+ "\"writter\":{\"source_type\":\"csv\",\"filename\":\"" + out.getPath() + "\",\"headings\":[\"RID\",\"婚姻状况状态\"]}},"
				+ "\"routers\":[{\"from_path\":\"RID\",\"to_path\":\"RID\"},{\"from_path\":\"婚姻状况状态\",\"to_path\":\"婚姻状况状态\"}]}");
		// The expected text is written with \n and converted to the platform separator, so the
		// writer is expected to end lines with System.lineSeparator() and to encode in GBK. All
		// three records carry an entity count of 1, which leaves the 婚姻状况 value alone to choose
		// S0, S1 or S2.
		assertEquals("RID,婚姻状况状态\nh4-M1,S0\nh4-M2,S1\nh4-M3,S2\n".replace("\n", System.lineSeparator()),
				FileUtils.readFileToString(out, Charset.forName("GBK")));
	}
}
