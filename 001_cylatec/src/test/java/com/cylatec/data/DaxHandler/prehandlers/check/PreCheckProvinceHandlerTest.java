/*
 * Exercises province validation on a single debug document. 校验省份 checks one field, 校验多个地址 checks
 * several, and 多行自检 of type 地址 checks across rows. The first test builds the task JSON by hand;
 * the second goes through PreCheckHandlersTest.run. Results are read from the 字段名状态 columns and
 * from the column named by resultName.
 */
package com.cylatec.data.DaxHandler.prehandlers.check;

import static org.junit.Assert.assertEquals;

import com.cylatec.data.DaX.TaskServer;

import java.io.File;
import java.nio.charset.Charset;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/**
 * 校验省份, 校验多个地址 和 多行自检(地址): 黑龙江省、西藏自治区是省份
 */
public class PreCheckProvinceHandlerTest {

	@Test
	public void acceptsHeilongjiangAndTibet() throws Exception {
		File out = new File(TaskServer.tempDir(), "省份校验.csv");
		// debug_doc is a single object, not an array. 多行自检 groups rows by RID and uses 中心 as its
		// check field, writing to the column named in resultName.
		TaskServer.runTask("{\"taskname\":\"h4校验省份\",\"datasources\":{\"reader\":{\"source_type\":\"debug\",\"debug_doc\":"
				+ "{\"RID\":\"h4-1\",\"中心\":\"甲\",\"省份\":\"黑龙江省\",\"现住址\":\"黑龙江省\",\"籍贯\":\"西藏自治区\",\"出生地\":\"未提及\"},"
				+ "\"prehandlers\":[{\"校验省份\":{\"title\":\"省份\"}},{\"校验多个地址\":{\"titles\":[\"现住址\",\"籍贯\"]}},"
				+ "{\"多行自检\":{\"type\":\"地址\",\"resultName\":\"地址多行自检\",\"unique\":\"RID\",\"check\":\"中心\"}}]},"
				+ "\"writter\":{\"source_type\":\"csv\",\"filename\":\"" + out.getPath() + "\",\"headings\":[\"省份状态\",\"现住址状态\",\"籍贯状态\",\"地址多行自检\"]}},"
				+ "\"routers\":[{\"from_path\":\"省份状态\",\"to_path\":\"省份状态\"},{\"from_path\":\"现住址状态\",\"to_path\":\"现住址状态\"},"
				+ "{\"from_path\":\"籍贯状态\",\"to_path\":\"籍贯状态\"},{\"from_path\":\"地址多行自检\",\"to_path\":\"地址多行自检\"}]}");
		// 多行自检: 三个地址都不是省份时才写C4
		assertEquals("省份状态,现住址状态,籍贯状态,地址多行自检\nNormal,Normal,Normal,\n".replace("\n", System.lineSeparator()),
				FileUtils.readFileToString(out, Charset.forName("GBK")));
	}

	@Test
	public void valueMustContainAProvince() throws Exception {
		// 湖南省长沙市岳麓区 and 广东省广州市 pass because a province begins a longer address. 现住址 "省" is
		// Abnormal: a bare suffix is not a province.
		String out = PreCheckHandlersTest.run("""
				"reader": {"source_type": "debug", "debug_doc": {"RID": "h4-2", "省份": "湖南省长沙市岳麓区", "现住址": "省", "籍贯": "广东省广州市", "出生地": "北京海淀区"},
					"prehandlers": [{"校验省份": {"title": "省份"}}, {"校验省份": {"title": "出生地"}}, {"校验多个地址": {"titles": ["现住址", "籍贯"]}}]}
				""", "省份状态", "现住址状态", "籍贯状态", "出生地状态");
		// 省份可不带省、市等后缀
		assertEquals("省份状态,现住址状态,籍贯状态,出生地状态\nNormal,Abnormal,Normal,Normal\n", out);
	}
}
