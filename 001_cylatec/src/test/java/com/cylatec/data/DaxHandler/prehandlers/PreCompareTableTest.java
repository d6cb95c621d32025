/*
 * Holds two tasks. The first feeds a new drug table through 对比检查药物别名 and 比对表前后内容变动, comparing it
 * with an old CSV and with an alias list from MongoDB, both loaded as pre_readers. The second
 * exports the PID field of debug documents into a text file.
 */
package com.cylatec.data.DaxHandler.prehandlers;

import static org.junit.Assert.assertEquals;

import com.cylatec.data.DaX.TaskServer;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.bson.Document;
import org.junit.Test;

/**
 * 表格对比: 对比检查药物别名、比对表前后内容变动; 导出文件
 */
public class PreCompareTableTest {

	@Test
	public void aliasAndTableChange() throws Exception {
		// The pre-reader aggregate groups by 别名, so the alias array of this document becomes the
		// group key the handler receives.
		TaskServer.mongo().getCollection("h10_alias").insertOne(Document.parse("{通用名:'阿司匹林', 别名:['拜阿司匹灵', '阿斯匹林']}"));
		File dir = TaskServer.tempDir();
		File old = new File(dir, "old.csv");
		FileUtils.writeStringToFile(old, "药名,处理,剂量\n阿司匹林,HM,5mg\n布洛芬,,\n对乙酰氨基酚,/,\n二甲双胍,NA,\n", StandardCharsets.UTF_8);
		File in = new File(dir, "new.csv");
		FileUtils.writeStringToFile(in, "药名,处理,剂量\n阿司匹林,HM,10mg\n拜阿司匹灵,HM,5mg\n布洛芬,/,\n对乙酰氨基酚,HM,\n二甲双胍,HM,\n,HM,1\n格列齐特,/,\n",
				StandardCharsets.UTF_8);
		File out = new File(dir, "out.csv");
		TaskServer.runTask("""
				{"taskname": "比对表前后内容变动", "datasources": {
					"pre_readers": {
						"srcFile": {"source_type": "csv", "filename": "%s", "charset": "UTF-8"},
						"alias": {"source_type": "mongodb", "db_conf": "local", "tablename": "h10_alias", "aggregate": [{"$group": {"_id": "$别名"}}]}},
					"reader": {"source_type": "csv", "filename": "%s", "charset": "UTF-8", "prehandlers": [
						{"对比检查药物别名": {"from_path": "药名", "result_path": "别名检查"}},
						{"比对表前后内容变动": {"name": "药名", "target": "处理", "checks": ["剂量"], "resultPath": "变动"}}]},
					"writter": {"source_type": "csv", "filename": "%s", "headings": ["药名", "别名检查", "变动"]}},
				"routers": [{"from_path": "药名", "to_path": "药名"}, {"from_path": "别名检查", "to_path": "别名检查"}, {"from_path": "变动", "to_path": "变动"}]}
				""".formatted(old.getPath(), in.getPath(), out.getPath()));

		// Expected change labels: the same 处理 with a changed 剂量 gives 修正. A name missing from the
		// old table gives 加词, and 拜阿司匹灵 is also marked 别名. An old empty 处理 with a new slash gives
		// 减词, an old slash with new HM gives 加词, and old NA with new HM gives 补码. 格列齐特, new with
		// only a slash, gives 异常. The row with an empty 药名 writes no line.
		assertEquals("药名,别名检查,变动\n阿司匹林,,修正\n拜阿司匹灵,别名,加词\n布洛芬,,减词\n对乙酰氨基酚,,加词\n二甲双胍,,补码\n格列齐特,,异常\n"
				.replace("\n", System.lineSeparator()), FileUtils.readFileToString(out, Charset.forName("GBK")));
	}

	@Test
	public void exportFileWritesPIDs() throws Exception {
		File out = new File(TaskServer.tempDir(), "pids/pid.txt");
		TaskServer.runTask("""
				{"taskname": "导出文件", "datasources": {
					"reader": {"source_type": "debug", "debug_doc": [{"PID": "P1"}, {"PID": "P2"}, {"RID": "R3"}],
						"prehandlers": [{"导出文件": {"exportName": "%s"}}]},
					"writter": {"source_type": "empty"}}}
				""".formatted(out.getPath()));

		// R3 has no PID and is left out. Each PID is followed by \n.
		assertEquals("P1\nP2\n", FileUtils.readFileToString(out, StandardCharsets.UTF_8));
	}
}
