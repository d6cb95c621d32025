/*
 * Tests the Excel-based readers, mostly by submitting tasks through TaskServer and checking the
 * files they produce. xlsx builds input workbooks, readXlsx flattens output sheets to comma-joined
 * lines, routers builds same-name routers, and taskError runs tasks that must fail. One test calls
 * DSExcelReader directly for whole-file and grouped reads.
 */
package com.cylatec.data.DaX.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.cylatec.data.DaX.TaskServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

/**
 * excel类读取器(excel, excelS, excel_list, excel_list_code_count, 预装载的excel作preloaded_as_reader), 经服务提交任务
 */
public class DSExcelReadersTest {

	/** 写一个xlsx, 数字写成数值单元格 */
	public static File xlsx(File file, Object[]... rows) throws Exception {
		// Workbook and stream are both closed by the try, after the write below has finished.
		try (XSSFWorkbook workbook = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
			Sheet sheet = workbook.createSheet();
			for (int r = 0; r < rows.length; r++) {
				// A null row is simply not created, so later rows keep their index and the sheet
				// shows an empty row.
				if (rows[r] == null) {
					continue; //空行
				}
				Row row = sheet.createRow(r);
				for (int c = 0; c < rows[r].length; c++) {
					// Numbers become numeric cells stored as double, so 1 is read back as "1.0".
					if (rows[r][c] instanceof Number) {
						row.createCell(c).setCellValue(((Number) rows[r][c]).doubleValue());
					} else if (rows[r][c] != null) {
						row.createCell(c).setCellValue((String) rows[r][c]);
					}
				}
			}
			workbook.write(out);
		}
		return file;
	}

	/** 读出xlsx第一页, 每行以逗号连接 */
	public static List<String> readXlsx(File file) throws Exception {
		List<String> lines = new ArrayList<>();
		try (XSSFWorkbook workbook = new XSSFWorkbook(new FileInputStream(file))) {
			// Iteration visits only rows that exist, and cell.toString renders numeric cells with
			// a decimal point.
			for (Row row : workbook.getSheetAt(0)) {
				List<String> cells = new ArrayList<>();
				for (Cell cell : row) {
					cells.add(cell.toString());
				}
				// Rows without any cells produce no line.
				if (!cells.isEmpty()) {
					lines.add(String.join(",", cells));
				}
			}
		}
		return lines;
	}

	/**
	 * routers("编号", "姓名") gives "'routers': [{'from_path': '编号', 'to_path': '编号', 'extra':
	 * {'int_param1': 0}}, {'from_path': '姓名', 'to_path': '姓名', 'extra': {'int_param1': 1}}]".
	 * int_param1 is each name's position.
	 */
	static String routers(String... names) {
		String routers = "";
		for (int i = 0; i < names.length; i++) {
			routers += (i > 0 ? ", " : "") + "{'from_path': '" + names[i] + "', 'to_path': '" + names[i] + "', 'extra': {'int_param1': " + i + "}}";
		}
		return "'routers': [" + routers + "]";
	}

	/** 提交一个会出错的任务, 返回启动时的回答或进度(错误在lastErrorInfo里) */
	static String taskError(String task) throws Exception {
		// Returns the JSON text so tests can look for the error message in it.
		return TaskServer.taskError(JSONObject.parseObject(task, Feature.OrderedField)).toJSONString();
	}

	@Test
	public void excelReaderFeedsTheTextWritterNamedAfterTheExcel() throws Exception {
		File dir = TaskServer.tempDir();
		xlsx(new File(dir, "病人-一.xlsx"), new Object[] {"编号", "姓名"}, new Object[] {1, "张三"}, new Object[] {2, "李四"});
		// As the expected path shows, the template {{@reader.filename.1}} resolves to 一 for the
		// input file 病人-一.xlsx. with_title adds the header line.
		TaskServer.runTask("{'datasources': {'reader': {'source_type': 'excel', 'filename': '" + dir + "/病人-一.xlsx'},"
				+ " 'writter': {'source_type': 'text', 'filename': '" + dir + "/{{@reader.filename.1}}.txt', 'with_title': true}}, " + routers("编号", "姓名") + "}");
		// Numeric cells arrive as 1.0 and 2.0, and the text writter ends each value with a comma.
		assertEquals(Arrays.asList("编号,姓名,", "1.0,张三,", "2.0,李四,"), FileUtils.readLines(new File(dir, "一.txt"), StandardCharsets.UTF_8));
	}

	@Test
	public void excelSReaderFeedsTheExcelWritter() throws Exception {
		File dir = TaskServer.tempDir();
		xlsx(new File(dir, "in.xlsx"), new Object[] {"编号", "姓名"}, new Object[] {"1", "张三"}, new Object[] {"2", "李四"});
		// The ids are written as strings here, so they stay "1" and "2". The output name
		// in_out.xlsx shows that {{@reader.wos_filename}} resolves to "in".
		TaskServer.runTask("{'datasources': {'reader': {'source_type': 'excelS', 'filename': '" + dir + "/in.xlsx'},"
				+ " 'writter': {'source_type': 'excel', 'filename': '" + dir + "/{{@reader.wos_filename}}_out.xlsx'}}, " + routers("姓名", "编号") + "}");
		// Router order 姓名 then 编号 sets the column order in the output sheet.
		assertEquals(Arrays.asList("姓名,编号", "张三,1", "李四,2"), readXlsx(new File(dir, "in_out.xlsx")));
	}

	@Test
	public void excelListReadsFilesAndFoldersTimestampFileFirst() throws Exception {
		File dir = TaskServer.tempDir();
		new File(dir, "sub").mkdir();
		xlsx(new File(dir, "sub/a.xlsx"), new Object[] {"姓名"}, new Object[] {"张三"});
		xlsx(new File(dir, "QDO记录时间戳.xlsx"), new Object[] {"姓名"}, new Object[] {"李四"});
		// The timestamp file is listed second yet is read first, so 李四 comes before 张三.
		JSONObject progress = TaskServer.runTask("{'datasources': {'reader': {'source_type': 'excel_list', 'filename_list': ['" + dir + "/sub', '" + dir + "/QDO记录时间戳.xlsx']},"
				+ " 'writter': {'source_type': 'text', 'filename': '" + dir + "/out.txt'}}, " + routers("姓名") + "}");
		assertEquals(Arrays.asList("李四,", "张三,"), FileUtils.readLines(new File(dir, "out.txt"), StandardCharsets.UTF_8));
		//每个文件的总数不明, 合起来也不明
		assertEquals(-1, progress.getIntValue("currentTaskTotalCount"));
	}

	@Test
	public void codeCountReaderWritesTheCountSheet() throws Exception {
		File dir = TaskServer.tempDir();
		new File(dir, "data").mkdir();
		xlsx(new File(dir, "codes.xlsx"), new Object[] {"类型", "代码", "标题"}, new Object[] {"住院", "A01+A02", "诊断"});
		xlsx(new File(dir, "data/d.xlsx"), new Object[] {"中心", "RID", "PID", "记录类型", "诊断", "姓名"},
				new Object[] {"北京", "R1", "P1", "入院记录", "A01,A02", "张三"},
				new Object[] {"北京", "R2", "P1", "出院记录", "A01", ""});
		// The reader writes the count sheet to writterPath itself, including the out directory the
		// test never creates, so the writter is empty. checkEmptyTitles counts rows whose 姓名 is
		// empty.
		TaskServer.runTask("{'datasources': {'reader': {'source_type': 'excel_list_code_count', 'path': '" + dir + "/data', 'type': '住院',"
				+ " 'codePath': '" + dir + "/codes.xlsx', 'writterPath': '" + dir + "/out/count.xlsx', 'checkEmptyTitles': ['姓名']},"
				+ " 'writter': {'source_type': 'empty'}}}");
		// Traced from the data: one 入院 and one 出院 row give one RID each. The single PID P1 counts
		// once, and the two rows make 实体数 2. The empty 姓名 on R2 gives 1. A01 appears in both rows
		// and A02 in one, so the total is 3.
		assertEquals(Arrays.asList("统计,北京,合计", "入院RID数,1,1", "出院RID数,1,1", "PID计数,1,1", "实体数,2,2", "姓名,1,1", "A01,2,2", "A02,1,1", "合计,3,3"),
				readXlsx(new File(dir, "out/count.xlsx")));

		// The same task without codePath must fail with that parameter named in the error.
		String error = taskError("{'datasources': {'reader': {'source_type': 'excel_list_code_count', 'path': '" + dir + "/data', 'type': '住院',"
				+ " 'writterPath': '" + dir + "/out/count.xlsx'}, 'writter': {'source_type': 'empty'}}}");
		assertTrue(error, error.contains("参数codePath不能为空"));
	}

	@Test
	public void codeCountReaderSkipsBadFilesAndEmptyCellsAndNamesEachCenter() throws Exception {
		File dir = TaskServer.tempDir();
		new File(dir, "data").mkdir();
		xlsx(new File(dir, "codes.xlsx"), new Object[] {"类型", "代码", "标题"}, new Object[] {"住院", "A01+A02", "诊断"});
		// A file named .xlsx that is not a workbook must be skipped, since the run is still
		// required to finish without error.
		FileUtils.writeStringToFile(new File(dir, "data/bad.xlsx"), "不是excel", StandardCharsets.UTF_8);
		//三个文件是同一个中心, 第二行PID和RID是空的
		for (int i = 1; i <= 3; i++) {
			// All three files report center 北京, and their second row has no RID or PID.
			xlsx(new File(dir, "data/d" + i + ".xlsx"), new Object[] {"中心", "RID", "PID", "记录类型", "诊断"},
					new Object[] {"北京", "R1", "P1", "入院记录", "A01"}, new Object[] {"北京", null, null, "出院记录", "A02"});
		}
		TaskServer.runTask("{'datasources': {'reader': {'source_type': 'excel_list_code_count', 'path': '" + dir + "/data', 'type': '住院',"
				+ " 'codePath': '" + dir + "/codes.xlsx', 'writterPath': '" + dir + "/out/count.xlsx'}, 'writter': {'source_type': 'empty'}}}");
		// Repeated centers get columns 北京, 北京1 and 北京2. The missing RID leaves 出院RID数 at 0, while
		// both rows still count toward 实体数 and the code totals.
		assertEquals(Arrays.asList("统计,北京,北京1,北京2,合计", "入院RID数,1,1,1,3", "出院RID数,0,0,0,0", "PID计数,1,1,1,3", "实体数,2,2,2,6",
				"A01,1,1,1,3", "A02,1,1,1,3", "合计,2,2,2,6"), readXlsx(new File(dir, "out/count.xlsx")));
	}

	@Test
	public void excelReaderGroupsByANumberColumnOverEmptyRows() throws Exception {
		File dir = TaskServer.tempDir();
		// The null row leaves an empty sheet row between the two data rows.
		xlsx(new File(dir, "in.xlsx"), new Object[] {"编号", "姓名"}, new Object[] {1, "张三"}, null, new Object[] {1, "李四"});
		JSONObject config = JSONObject.parseObject("{'filename': '" + dir + "/in.xlsx'}");
		// The empty row is not counted as a document.
		assertEquals(2, new DSExcelReader(config).getAllDocument().size());
		// Grouping by the numeric column keys both rows under "1.0".
		assertEquals(2, new DSExcelReader(config).getGroupDocument("编号").getJSONArray("1.0").size());
	}

	@Test
	public void preloadedExcelIsReadByKey() throws Exception {
		File dir = TaskServer.tempDir();
		xlsx(new File(dir, "科室.xlsx"), new Object[] {"编号", "名称"}, new Object[] {"K1", "内科"}, new Object[] {"K2", "外科"});
		// hashkey_path keys the preloaded rows by 编号, and preloaded_as_reader yields them as
		// entries with key and value, so value.名称 reaches the name.
		TaskServer.runTask("{'datasources': {'pre_readers': {'科室': {'source_type': 'excel', 'filename': '" + dir + "/科室.xlsx', 'hashkey_path': '编号'}},"
				+ " 'reader': {'source_type': 'preloaded_as_reader', 'preloaded_data': '@科室'},"
				+ " 'writter': {'source_type': 'text', 'filename': '" + dir + "/out.txt'}}, " + routers("key", "value.名称") + "}");
		List<String> lines = FileUtils.readLines(new File(dir, "out.txt"), StandardCharsets.UTF_8);
		// Sorted because the test does not rely on the order in which the preloaded entries are
		// read.
		Collections.sort(lines);
		assertEquals(Arrays.asList("K1,内科,", "K2,外科,"), lines);
	}
}
