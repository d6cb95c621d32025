/*
 * Builds one router per row of a table of source field, target column and handler JSON. The
 * routers run over a single debug document, and the test checks the one data row of the GBK CSV.
 * The headings are built in the same loop, so the columns of the expected line follow the table
 * row by row.
 */
package com.cylatec.data.DaxHandler.posthandlers;

import static org.junit.Assert.assertEquals;

import com.cylatec.data.DaX.TaskServer;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Calendar;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/**
 * 路由上的后置处理器: 一条文档, 每个路由一个处理器, 写成csv的一行
 */
public class PostValueHandlersTest {

	@Test
	public void postHandlersConvertRoutedValues() throws Exception {
		File out = new File(TaskServer.tempDir(), "out.csv");
		// The third element of each row is inserted as raw JSON into the handlers array, so a
		// handler given by name alone needs its own escaped quotes.
		String[][] routes = {
				{ "名称", "删字符", "{\"删除字符串里的指定字符\": {\"要删除的字符\": \"-*\"}}" },
				{ "有", "Y空1", "\"存在输出Y不存在输出空\"" }, { "无", "Y空2", "\"存在输出Y不存在输出空\"" },
				{ "有", "YN1", "\"存在输出Y不存在输出N\"" }, { "无", "YN2", "\"存在输出Y不存在输出N\"" },
				{ "空", "NA1", "\"不存在或空输出NA\"" }, { "有", "NA2", "\"不存在或空输出NA\"" },
				{ "斜杠", "未提及1", "\"不存在或空输出未提及\"" }, { "无", "未提及2", "\"不存在或空输出未提及\"" },
				{ "科室", "截取", "{\"根据位置截取子字符串\": {\"start_pos\": 3, \"end_pos\": 6}}" },
				{ "有", "截取2", "{\"根据位置截取子字符串\": {\"start_pos\": 3, \"end_pos\": 6}}" },
				{ "有", "截取3", "{\"根据位置截取子字符串\": {\"start_pos\": 3}}" },
				{ "性别", "性别", "\"性别标准化\"" }, { "性别2", "性别2", "\"性别标准化\"" },
				{ "代码", "映射", "{\"字符串映射\": {\"M\": \"男\", \"F\": \"女\"}}" },
				{ "空白", "10_1", "\"存在输出1不存在输出0\"" }, { "有", "10_2", "\"存在输出1不存在输出0\"" },
				{ "出生", "年龄1", "\"根据出生年计算年龄\"" }, { "出生年", "年龄2", "\"根据出生年计算年龄\"" },
				{ "出生年3", "年龄3", "\"根据出生年计算年龄\"" }, { "科室", "组名", "\"从groupRecordName取名字\"" } };
		StringBuilder routers = new StringBuilder();
		StringBuilder headings = new StringBuilder();
		// The loop puts a comma before every entry except the first, in both the router list and
		// the headings.
		for (String[] route : routes) {
			routers.append(routers.length() == 0 ? "" : ",").append("{\"from_path\": \"" + route[0] + "\", \"to_path\": \"" + route[1]
					+ "\", \"handlers\": [" + route[2] + "]}");
			headings.append(headings.length() == 0 ? "" : ",").append("\"" + route[1] + "\"");
		}
		TaskServer.runTask("""
				{"taskname": "h8后置处理器", "datasources": {
					"reader": {"source_type": "debug", "debug_doc": {"名称": "*阿-司*匹林-", "有": "x", "空": "", "斜杠": "/", "空白": "  ",
						"科室": "医院/内科/心内科/一病区", "性别": "男性", "性别2": "F", "代码": "F", "出生": "1990-05-01 10:00:00", "出生年": "2000",
						"出生年3": 1980.0}},
					"writter": {"source_type": "csv", "filename": "%s", "headings": [%s]}},
				"routers": [%s]}
				""".formatted(out.getPath(), headings, routers));

		int year = Calendar.getInstance().get(Calendar.YEAR);
		// After splitting on the platform line separator, index 0 holds the headings and index 1
		// the only data row.
		String[] lines = FileUtils.readFileToString(out, Charset.forName("GBK")).split(System.lineSeparator());
		// 空 gives NA, while 有 passes through as x. "/" and a missing key both give 未提及. Characters
		// 3 to 6 of 医院/内科/心内科/一病区 give 内科/, while the one-character x gives an empty string. F
		// maps to 女 through 字符串映射, but through 性别标准化 it becomes 未提及. Two blanks count as absent,
		// giving 0. Ages are the current year minus the birth year, whether that year comes from a
		// date-time string, a year string or a double.
		assertEquals("阿司匹林,Y,,Y,N,NA,x,未提及,未提及,内科/,,,男,未提及,女,0,1," + (year - 1990) + "," + (year - 2000) + "," + (year - 1980)
				+ ",心内科", lines[1]);
	}
}
