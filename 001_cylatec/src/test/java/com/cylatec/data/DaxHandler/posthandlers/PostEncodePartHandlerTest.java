/*
 * Runs four body-part descriptions through the 对部位编码 router handler and compares the resulting GBK
 * CSV with the expected text. The handler's detail document is routed out twice: once as the
 * standard part words and once as the numeric codes. When a description names more than one part,
 * the values are joined with &.
 */
package com.cylatec.data.DaxHandler.posthandlers;

import static org.junit.Assert.assertEquals;

import com.cylatec.data.DaX.TaskServer;

import java.io.File;
import java.nio.charset.Charset;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/**
 * 对部位编码: 按/encode/bw.json给部位编码, 定位词B和中心词A按在原词中的位置排列
 */
public class PostEncodePartHandlerTest {

	@Test
	public void encodesThePart() throws Exception {
		File out = new File(TaskServer.tempDir(), "部位编码.csv");
		// 编码明细放进文档的部位明细, 再路由出部位描述标准词和数字编码
		TaskServer.runTask("{\"taskname\":\"h4对部位编码\",\"datasources\":{\"reader\":{\"source_type\":\"debug\",\"debug_doc\":"
				+ "[{\"部位\":\"左上肢\"},{\"部位\":\"头胸\"},{\"部位\":\"左上肢3处右下肢2处\"},{\"部位\":\"左上肢十二处右下肢二十处\"}]},"
				+ "\"writter\":{\"source_type\":\"csv\",\"filename\":\"" + out.getPath() + "\",\"headings\":[\"部位\",\"部位编码\",\"标准词\",\"数字\"]}},"
				+ "\"routers\":[{\"from_path\":\"部位\",\"to_path\":\"部位\"},{\"from_path\":\"$\",\"to_path\":\"部位编码\","
				+ "\"handlers\":[{\"对部位编码\":{\"from_path\":\"部位\",\"generated_path\":\"部位明细\"}}]},"
				+ "{\"from_path\":\"部位明细.part.部位描述标准词\",\"to_path\":\"标准词\"},{\"from_path\":\"部位明细.number.code\",\"to_path\":\"数字\"}]}");
		// In the code column the counts stay as written, as in D(十二), but the 数字 column turns
		// Chinese numerals into digits, as in (12)&(20). Descriptions without counts leave 数字
		// empty. The expected text uses the platform line separator, as the writer does.
		assertEquals(("部位,部位编码,标准词,数字\n左上肢,BL-A04,上肢,\n头胸,A01-A02,头部&胸部,\n左上肢3处右下肢2处,BL-A04-D(3)-BR-A05-D(2),上肢&下肢,(3)&(2)\n"
				+ "左上肢十二处右下肢二十处,BL-A04-D(十二)-BR-A05-D(二十),上肢&下肢,(12)&(20)\n")
				.replace("\n", System.lineSeparator()), FileUtils.readFileToString(out, Charset.forName("GBK")));
	}
}
