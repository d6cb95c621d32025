/*
 * Runs four file-system readers end to end: timeaxis, folder, json_files and csv. Each test lays
 * out files in a directory from TaskServer.tempDir and builds a task JSON that names a reader, a
 * writter and routers. It runs that task through TaskServer.runTask, then checks the written file,
 * the captured standard output or the returned progress object. The timeaxis and csv cases take
 * their router list from DSExcelReadersTest.routers. The malformed csv case reads its failure text
 * through DSExcelReadersTest.taskError. Tasks here are written with single-quoted JSON, and the
 * directory path is pasted in as-is.
 */
package com.cylatec.data.DaX.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.TaskServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/**
 * 读目录和文件的读取器(timeaxis, folder, json_files, csv), 经服务提交任务
 */
public class DSFolderReadersTest {

	/**
	 * Gives timeaxis two roots, check and feedback. In the expected lines, rows with only the
	 * first column filled mark stages or folders. File rows leave the first column empty and carry
	 * the subfolder, if any, and then the file name.
	 */
	@Test
	public void timeAxisListsCheckAndFeedbackFiles() throws Exception {
		File dir = TaskServer.tempDir();
		// FileUtils.touch also creates missing parent folders, so check, check/第一批 and
		// feedback/反馈1 exist without separate mkdirs.
		FileUtils.touch(new File(dir, "check/导出.xlsx"));
		FileUtils.touch(new File(dir, "check/第一批/表Q.xlsx"));
		FileUtils.touch(new File(dir, "feedback/反馈1/f.txt"));
		TaskServer.runTask("{'datasources': {'reader': {'source_type': 'timeaxis', 'target': {'check': '" + dir + "/check', 'feedback': '" + dir + "/feedback'}},"
				+ " 'writter': {'source_type': 'text', 'filename': '" + dir + "/out.txt'}}, " + DSExcelReadersTest.routers("流程阶段", "类别", "文件") + "}");
		List<String> lines = FileUtils.readLines(new File(dir, "out.txt"), StandardCharsets.UTF_8);
		// The text writter puts a comma after each heading's value, so three routed columns give
		// three commas per line even when only the first is filled.
		assertEquals(Arrays.asList("结构化,,,", "准备数据,,,", "导出表格,,,", ",,导出.xlsx,", "检查_Q,,,", ",第一批,表Q.xlsx,",
				"检查_C,,,", "检查_X,,,", "反馈1,,,", ",,f.txt,"), lines);
	}

	@Test
	public void folderReaderGivesEachPathToTheDebugWritter() throws Exception {
		File dir = TaskServer.tempDir();
		FileUtils.touch(new File(dir, "a.txt"));
		// System.out is swapped to capture what the debug writter prints; the finally block
		// restores it so later tests print normally even when the task throws.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Autoflush is on and UTF-8 is used so the bytes decode back with the same charset at the
		// assertion.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			TaskServer.runTask("{'datasources': {'reader': {'source_type': 'folder', 'rootPath': '" + dir + "'}, 'writter': {'source_type': 'debug'}},"
					+ " 'routers': [{'from_path': 'path', 'to_path': '路径'}]}");
		} finally {
			System.setOut(out);
		}
		// Only requires some printed text containing " | " followed by the absolute path, so the
		// rest of the debug format can change; the captured text also serves as the failure
		// message.
		assertTrue(printed.toString("UTF-8"), printed.toString("UTF-8").contains(" | " + new File(dir, "a.txt").getAbsolutePath()));
	}

	@Test
	public void jsonFilesAreReadIntoTheFileWritter() throws Exception {
		File dir = TaskServer.tempDir();
		// Each info value ends in a newline, and the expected output is exactly those values one
		// per line.
		FileUtils.write(new File(dir, "in/a.json"), "{\"info\": \"甲\\n\"}", StandardCharsets.UTF_8);
		FileUtils.write(new File(dir, "in/sub/b.JSON"), "{\"info\": \"乙\\n\"}", StandardCharsets.UTF_8);
		// c.txt holds valid JSON but lacks a .json suffix; it must be skipped, while b.JSON in a
		// subfolder is read despite its upper-case suffix.
		FileUtils.write(new File(dir, "in/c.txt"), "{\"info\": \"丙\\n\"}", StandardCharsets.UTF_8);
		TaskServer.runTask("{'datasources': {'reader': {'source_type': 'json_files', 'filedir': '" + dir + "/in'},"
				+ " 'writter': {'source_type': 'file', 'filename': '" + dir + "/out.txt'}}, 'routers': [{'from_path': '$', 'to_path': '$'}]}");
		List<String> lines = FileUtils.readLines(new File(dir, "out.txt"), StandardCharsets.UTF_8);
		// Sorting removes any dependence on file visiting order; by code point 乙 (U+4E59) sorts
		// before 甲 (U+7532).
		Collections.sort(lines);
		assertEquals(Arrays.asList("乙", "甲"), lines);
	}

	@Test
	public void csvReaderCountsItsRecordsAndReportsARowOfTheWrongSize() throws Exception {
		File dir = TaskServer.tempDir();
		// A header plus three data rows: the expected total of 3 shows the header row is not
		// counted.
		FileUtils.write(new File(dir, "in.csv"), "编号,姓名,科室\n1,张三,内\n2,李四,外\n3,王五,内\n", StandardCharsets.UTF_8);
		JSONObject progress = TaskServer.runTask("{'datasources': {'reader': {'source_type': 'csv', 'filename': '" + dir + "/in.csv', 'charset': 'UTF-8'},"
				+ " 'writter': {'source_type': 'text', 'filename': '" + dir + "/out.txt'}}, " + DSExcelReadersTest.routers("姓名") + "}");
		assertEquals(3, progress.getIntValue("currentTaskTotalCount"));
		// runTask has returned by this point, and the task must report itself fully done.
		assertEquals(100, progress.getIntValue("completePercent"));

		// The second data row has three fields against a two-field header, which must stop the
		// task with the header-mismatch message.
		FileUtils.write(new File(dir, "bad.csv"), "编号,姓名\n1,张三\n2,李四,多\n3,王五\n", StandardCharsets.UTF_8);
		String error = DSExcelReadersTest.taskError("{'datasources': {'reader': {'source_type': 'csv', 'filename': '" + dir + "/bad.csv', 'charset': 'UTF-8'},"
				+ " 'writter': {'source_type': 'text', 'filename': '" + dir + "/bad.txt'}}, " + DSExcelReadersTest.routers("姓名") + "}");
		assertTrue(error, error.contains("数据和header不一样"));
	}
}
