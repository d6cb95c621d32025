/*
 * Exercises the file writters end to end through TaskServer. One case slices excel output by a key
 * into an AES-encrypted zip while piping every row to a csv. Others cover csv and text output
 * driven by headings, and pipe writters that get no routed data or get their columns only from a
 * later doc. The last two are tasks that must fail when the excel or text target cannot be
 * written. Each test works in a temp directory, runs a task, then inspects the files or the
 * lastErrorInfo in the progress returned by TaskServer.taskError.
 */
package com.cylatec.data.DaX.writter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.TaskServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.util.Zip4jConstants;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/**
 * excel按slice_key切片(路由不按列序, 没有切片列的文档也切一片)并压缩成一个加密的zip, 同时每一行经pipe_writter写到csv; csv和text写入器按headings逐行写; excel和text写文件失败时任务报错
 */
public class DSExcelWritterTest {

	@Test
	public void slicesAreZippedAndEveryRowIsPiped() throws Exception {
		String dir = TaskServer.tempDir().getPath();
		// The routers list 姓名 before 地区, with int_param1 0 on 地区 and 1 on 姓名. The last doc has no
		// 地区 at all, yet it must still get its own slice.
		TaskServer.runTask("{\"taskname\": \"切片管道\", \"datasources\": {"
				+ "\"reader\": {\"source_type\": \"debug\", \"debug_doc\": [{\"地区\": \"北京\", \"姓名\": \"张三\"}, {\"地区\": \"北京\", \"姓名\": \"李四\"}, {\"地区\": \"上海\", \"姓名\": \"王五\"}, {\"姓名\": \"赵六\"}]},"
				+ "\"writter\": {\"source_type\": \"excel\", \"filename\": \"" + dir + "/out.zip\", \"slice_key\": \"地区\", \"password\": \"pw\", \"pipe_mode\": \"pipe_and_write\"},"
				+ "\"pipe_writter\": {\"source_type\": \"csv\", \"filename\": \"" + dir + "/pipe.csv\", \"headings\": [\"地区\", \"姓名\"]}},"
				+ "\"routers\": [{\"from_path\": \"姓名\", \"to_path\": \"姓名\", \"extra\": {\"int_param1\": 1}}, {\"from_path\": \"地区\", \"to_path\": \"地区\", \"extra\": {\"int_param1\": 0}}]}");

		// In the pipe csv the doc without 地区 gets an empty quoted field, and rows keep the input
		// order.
		assertEquals(Arrays.asList("地区,姓名", "北京,张三", "北京,李四", "上海,王五", "\"\",赵六"), FileUtils.readLines(new File(dir, "pipe.csv"), Charset.forName("GBK")));

		// The zip is expected in an out subfolder named after the file stem rather than at the
		// given filename.
		ZipFile zip = new ZipFile(new File(dir, "out/out.zip"));
		// Entry names contain Chinese, so their charset is set to UTF-8 before the headers are
		// read.
		zip.setFileNameCharset("UTF-8");
		List<String> names = new ArrayList<>();
		for (Object header : zip.getFileHeaders()) {
			names.add(((FileHeader) header).getFileName());
			assertTrue(((FileHeader) header).isEncrypted());
			assertEquals(Zip4jConstants.ENC_METHOD_AES, ((FileHeader) header).getEncryptionMethod());
		}
		// Slices are numbered with four digits in order of first appearance, and the slice for
		// docs lacking 地区 is named null.
		assertEquals(Arrays.asList("out_0000_北京.xlsx", "out_0001_上海.xlsx", "out_0002_null.xlsx"), names);
	}

	@Test
	public void csvAndTextWrittersWithHeadingsStartEachDocOnAFreshRow() throws Exception {
		File dir = TaskServer.tempDir();
		for (String type : new String[] {"csv", "text"}) {
			TaskServer.runTask("{'datasources': {'reader': {'source_type': 'debug', 'debug_doc': [{'a': '1', 'b': 'B1'}, {'a': '2'}]},"
					+ " 'writter': {'source_type': '" + type + "', 'filename': '" + dir + "/" + type + ".txt', 'headings': ['a', 'b']}},"
					+ " 'routers': [{'from_path': 'a', 'to_path': 'a'}, {'from_path': 'b', 'to_path': 'b'}]}");
		}
		// csv writes a header row and leaves the missing b empty, so the second doc becomes 2, on
		// its own row.
		assertEquals(Arrays.asList("a,b", "1,B1", "2,"), FileUtils.readLines(new File(dir, "csv.txt"), Charset.forName("GBK")));
		// text writes no header and puts a comma after every value, so the doc lacking b still
		// gets its own line: 2,,.
		assertEquals(Arrays.asList("1,B1,", "2,,"), FileUtils.readLines(new File(dir, "text.txt"), StandardCharsets.UTF_8));
	}

	@Test
	public void csvWritterWithNothingRoutedToItDoesNotFailTheTask() throws Exception {
		String dir = TaskServer.tempDir().getPath();
		TaskServer.runTask("{'datasources': {'reader': {'source_type': 'debug', 'debug_doc': {'姓名': '张三'}},"
				+ " 'writter': {'source_type': 'excel', 'filename': '" + dir + "/out.xlsx', 'pipe_mode': 'pipe_and_write'},"
				+ " 'pipe_writter': {'source_type': 'csv', 'filename': '" + dir + "/pipe.csv'},"
				+ " 'log_writter': {'source_type': 'csv', 'filename': '" + dir + "/log.csv', 'headings': ['日志']}},"
				+ " 'routers': [{'from_path': '姓名', 'to_path': '姓名', 'extra': {'int_param1': 0}}]}");
		// Only the excel file is checked; the task must complete although the pipe csv has no
		// headings and the log csv may receive no rows.
		assertTrue(new File(dir, "out.xlsx").exists());
	}

	@Test
	public void pipeWithHeadingsWhenTheFirstDocHasNoData() throws Exception {
		String dir = TaskServer.tempDir().getPath();
		// The first doc has no info, so the router targeting '' gives it nothing. The second doc's
		// info object is placed at the top level, supplying a and b.
		TaskServer.runTask("{'datasources': {'reader': {'source_type': 'debug', 'debug_doc': [{'x': '0'}, {'info': {'a': '1', 'b': 'B'}}]},"
				+ " 'writter': {'source_type': 'excel', 'filename': '" + dir + "/out.xlsx', 'headings': ['a', 'b'], 'pipe_mode': 'pipe_and_write'},"
				+ " 'pipe_writter': {'source_type': 'csv', 'filename': '" + dir + "/pipe.csv', 'headings': ['a', 'b']}},"
				+ " 'routers': [{'from_path': 'info', 'to_path': ''}]}");
		// The pipe csv still writes its header once and skips the empty first doc, leaving only
		// the 1,B row.
		assertEquals(Arrays.asList("a,b", "1,B"), FileUtils.readLines(new File(dir, "pipe.csv"), Charset.forName("GBK")));
	}

	@Test
	public void excelFileThatCannotBeWrittenFailsTheTask() throws Exception {
		File dir = TaskServer.tempDir();
		// A directory occupies out.xlsx, so the excel writter cannot create its file there.
		new File(dir, "out.xlsx").mkdir();
		JSONObject progress = TaskServer.taskError(JSONObject.parseObject("{'datasources': {'reader': {'source_type': 'debug', 'debug_doc': {'a': '1'}},"
				+ " 'writter': {'source_type': 'excel', 'filename': '" + dir + "/out.xlsx'}}, 'routers': [{'from_path': 'a', 'to_path': 'a', 'extra': {'int_param1': 0}}]}"));
		assertNotNull(progress.get("lastErrorInfo"));
	}

	@Test
	public void textWritterOnAFullDiskFailsTheTask() throws Exception {
		try (FileOutputStream full = new FileOutputStream("/dev/full")) { //满盘: 本进程打开的/dev/full, 写入器删不掉/proc/self/fd下的它
			String filename = null;
			// Looks for the /proc/self/fd entry that resolves to /dev/full; on Linux every write
			// to that device fails with no space left.
			for (File fd : new File("/proc/self/fd").listFiles()) {
				if ("/dev/full".equals(fd.getCanonicalPath())) filename = fd.getPath();
			}
			JSONObject progress = TaskServer.taskError(JSONObject.parseObject("{'datasources': {'reader': {'source_type': 'debug', 'debug_doc': {'a': '1'}},"
					+ " 'writter': {'source_type': 'text', 'filename': '" + filename + "', 'headings': ['a']}}, 'routers': [{'from_path': 'a', 'to_path': 'a'}]}"));
			assertNotNull(progress.get("lastErrorInfo"));
		}
	}
}
