/*
 * Runs 查找记录时间戳2 over one admission and one discharge record, each naming its record time with a
 * different synonym, and checks the CSV output for the value type and the time.
 */
package com.cylatec.data.DaxHandler.prehandlers;

import static org.junit.Assert.assertEquals;

import com.cylatec.data.DaX.TaskServer;

import java.io.File;
import java.nio.charset.Charset;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/**
 * 查找记录时间戳2: 入院记录和出院记录各用自己的记录时间同义词
 */
public class PreFindRecordDateHandler2Test {

	@Test
	public void findsTheRecordTimeBySynonymOfEachRecordType() throws Exception {
		File out = new File(TaskServer.tempDir(), "记录时间戳.csv");
		// The routers take recordType and two fields of the generated 生成_记录时间戳 node into the three
		// CSV headings.
		TaskServer.runTask("{\"taskname\":\"h4查找记录时间戳2\",\"datasources\":{\"reader\":{\"source_type\":\"debug\",\"debug_doc\":["
				+ "{\"recordType\":\"入院记录\",\"基本信息\":[{\"基本信息\":\"病史记录日期\",\"时间\":\"2020-05-01 08:00:00\"}]},"
				+ "{\"recordType\":\"出院记录\",\"基本信息\":[{\"基本信息\":\"出院记录时间\",\"时间\":\"2020-06-01 09:00:00\"}]}],"
				+ "\"prehandlers\":[\"查找记录时间戳2\"]},"
				+ "\"writter\":{\"source_type\":\"csv\",\"filename\":\"" + out.getPath() + "\",\"headings\":[\"类型\",\"取值类型\",\"时间\"]}},"
				+ "\"routers\":[{\"from_path\":\"recordType\",\"to_path\":\"类型\"},{\"from_path\":\"生成_记录时间戳.时间戳取值类型\",\"to_path\":\"取值类型\"},"
				+ "{\"from_path\":\"生成_记录时间戳.时间\",\"to_path\":\"时间\"}]}");
		// No charset is given to the CSV writer, and the file is read back as GBK. Newlines are
		// swapped for the platform separator that the writer emits.
		assertEquals("类型,取值类型,时间\n入院记录,记录时间,2020-05-01 08:00:00\n出院记录,记录时间,2020-06-01 09:00:00\n".replace("\n", System.lineSeparator()),
				FileUtils.readFileToString(out, Charset.forName("GBK")));
	}
}
