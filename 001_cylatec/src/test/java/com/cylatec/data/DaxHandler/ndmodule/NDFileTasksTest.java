/*
 * Exercises no-data modules that read and write files, plus the 更新数据编码 reader. excel() builds
 * input workbooks, read() flattens each output sheet to a "name=[row, row]" string with cells
 * joined by |, and noDataTask() wraps a module name and extra JSON members into a task. Each test
 * builds its inputs under TaskServer.tempDir(), runs one or two tasks and compares the flattened
 * output or the stored MongoDB documents.
 */
package com.cylatec.data.DaxHandler.ndmodule;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.TaskServer;
import com.monitorjbl.xlsx.StreamingReader;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.bson.Document;
import org.junit.Test;

/**
 * 读写文件的无数据模块: 化验审核统计任务、合并文件、数据生成文件; 以及读Excel字典作reader的更新数据编码
 */
public class NDFileTasksTest {

	/** 写一个xlsx, sheets为 名字, 行, 名字, 行...; 行里的Integer写成数字 */
	private static void excel(File file, Object... sheets) throws Exception {
		try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
			// Arguments alternate between a sheet name and an Object[][] of rows. An odd count
			// fails on sheets[s + 1].
			for (int s = 0; s < sheets.length; s += 2) {
				Sheet sheet = wb.createSheet((String) sheets[s]);
				Object[][] rows = (Object[][]) sheets[s + 1];
				for (int r = 0; r < rows.length; r++) {
					Row row = sheet.createRow(r);
					for (int c = 0; c < rows[r].length; c++) {
						// Integer becomes a numeric cell and any other value is cast to String, so
						// only these two types are accepted.
						if (rows[r][c] instanceof Integer) {
							row.createCell(c).setCellValue((Integer) rows[r][c]);
						} else {
							row.createCell(c).setCellValue((String) rows[r][c]);
						}
					}
				}
			}
			wb.write(out);
		}
	}

	/** 每个sheet: 名字=[行, 行...], 行里单元格用|连接 */
	private static List<String> read(File file) throws Exception {
		List<String> result = new ArrayList<String>();
		try (Workbook wb = WorkbookFactory.create(file)) {
			for (Sheet sheet : wb) {
				List<String> rows = new ArrayList<String>();
				for (Row row : sheet) {
					String line = "";
					for (Cell cell : row) {
						// Only cells that exist are iterated, and any cell after column 0 is
						// prefixed with |. getStringCellValue throws on numeric cells, so read()
						// expects every output cell to be text, which is why merged numbers are
						// expected as 3.0.
						line += (cell.getColumnIndex() > 0 ? "|" : "") + cell.getStringCellValue();
					}
					rows.add(line);
				}
				result.add(sheet.getSheetName() + "=" + rows);
			}
		}
		return result;
	}

	private static void noDataTask(String name, String json) throws Exception {
		// The json argument is spliced in as extra top-level members after the datasources member,
		// so it must be a valid comma-free member list such as "task": {...}. The h11 prefix only
		// makes the task name distinct.
		TaskServer.runTask("{\"taskname\": \"h11" + name + "\", \"datasources\": {\"reader\": {\"source_type\": \"no_data_module\", \"module_name\": \"" + name + "\"}}, "
				+ json + "}");
	}

	@Test
	public void statisticsALASplitsRowsByReviewResult() throws Exception {
		File dir = TaskServer.tempDir();
		File in = new File(dir, "输入");
		in.mkdirs();
		excel(new File(in, "化验-审核-血常规-01.xlsx"), "化验名称审核",
				new Object[][] { { "化验名称", "化验名称审核" }, { "白细胞", "正确" }, { "红细胞", "错误" }, { "血小板", "" }, { "血红蛋白", "正确" } },
				"化验结果审核", new Object[][] { { "化验名称", "结果", "审核结果" }, { "白细胞", "5.0", "错误" } });
		// This file and the 尿酸 row do not appear in the expected output, and neither does the 血小板
		// row with an empty review value.
		excel(new File(in, "说明.xlsx"), "化验名称审核", new Object[][] { { "化验名称", "化验名称审核" }, { "尿酸", "正确" } });
		// 实体名去掉扩展名; 没有化验结果审核Sheet的文件只统计有的Sheet
		excel(new File(in, "审核-医院A-尿常规.xlsx"), "化验名称审核", new Object[][] { { "化验名称", "化验名称审核" }, { "尿蛋白", "待定" } });
		File out = new File(dir, "结果/统计.xlsx");
		noDataTask("化验审核统计任务", "\"task\": {\"path\": \"" + in.getPath() + "\", \"write\": \"" + out.getPath() + "\"}");
		List<String> sheets = read(out);
		// The sheets are sorted before comparing, so the assertion does not depend on the order in
		// which the module creates them. Each output sheet is expected to be named sheet-review
		// value and to prepend 标准化验名 to the header: 血常规 for the 01 file and 尿常规 for the 医院A file.
		sheets.sort(null);
		assertEquals("[化验名称审核-待定=[标准化验名|化验名称|化验名称审核, 尿常规|尿蛋白|待定], "
				+ "化验名称审核-正确=[标准化验名|化验名称|化验名称审核, 血常规|白细胞|正确, 血常规|血红蛋白|正确], "
				+ "化验名称审核-错误=[标准化验名|化验名称|化验名称审核, 血常规|红细胞|错误], 化验结果审核-错误=[标准化验名|化验名称|结果|审核结果, 血常规|白细胞|5.0|错误]]",
				sheets.toString());
	}

	@Test
	public void mergeFilesKeepsOneTitleRow() throws Exception {
		File dir = TaskServer.tempDir();
		File in = new File(dir, "输入");
		in.mkdirs();
		excel(new File(in, "一.xlsx"), "甲", new Object[][] { { "名称", "数量" }, { "白细胞", 3 } });
		// The first file stores 3 as a number and the second stores 4 and 5 as text. The .txt file
		// in the same folder is expected to be left out.
		excel(new File(in, "二.xlsx"), "乙", new Object[][] { { "名称", "数量" }, { "红细胞", "4" }, { "血小板", "5" } });
		FileUtils.writeStringToFile(new File(in, "说明.txt"), "名称,数量", StandardCharsets.UTF_8);
		File out = new File(dir, "合并.xlsx");
		noDataTask("合并文件", "\"task\": {\"path\": \"" + in.getPath() + "\", \"write\": \"" + out.getPath() + "\"}");
		List<String> sheets = read(out);
		assertEquals(1, sheets.size());
		String merged = sheets.get(0);
		assertEquals(merged, true, merged.startsWith("工作表一=[名称|数量, "));
		// The header prefix is cut off and the rows are sorted, because the order of the input
		// files is not fixed. The numeric 3 is expected as the text 3.0.
		List<String> rows = new ArrayList<String>(List.of(merged.substring("工作表一=[名称|数量, ".length(), merged.length() - 1).split(", ")));
		rows.sort(null);
		assertEquals("[白细胞|3.0, 红细胞|4, 血小板|5]", rows.toString());
	}

	@Test
	public void statisticsAndMergeWriteMoreRowsThanCellStyles() throws Exception {
		// 行数多于xlsx的单元格样式上限(64000)
		File in = new File(TaskServer.tempDir(), "输入");
		in.mkdirs();
		// SXSSFWorkbook keeps only a window of rows in memory, and dispose() removes its temporary
		// files. Rows 0 to 64001 give a header plus 64001 data rows, all with review 正确.
		try (SXSSFWorkbook wb = new SXSSFWorkbook(); FileOutputStream out = new FileOutputStream(new File(in, "化验-审核-血常规.xlsx"))) {
			Sheet sheet = wb.createSheet("化验名称审核");
			for (int r = 0; r <= 64001; r++) {
				Row row = sheet.createRow(r);
				row.createCell(0).setCellValue(r == 0 ? "化验名称" : "白细胞" + r);
				row.createCell(1).setCellValue(r == 0 ? "化验名称审核" : "正确");
			}
			wb.write(out);
			wb.dispose();
		}
		File statistics = new File(in.getParentFile(), "统计.xlsx"), merged = new File(in.getParentFile(), "合并.xlsx");
		noDataTask("化验审核统计任务", "\"task\": {\"path\": \"" + in.getPath() + "\", \"write\": \"" + statistics.getPath() + "\"}");
		noDataTask("合并文件", "\"task\": {\"path\": \"" + in.getPath() + "\", \"write\": \"" + merged.getPath() + "\"}");
		for (File file : new File[] { statistics, merged }) {
			int rows = 0;
			// StreamingReader counts rows without loading the whole file. Both outputs are
			// expected to keep all 64002 rows in their first sheet.
			try (Workbook wb = StreamingReader.builder().open(file)) {
				for (Row row : wb.getSheetAt(0)) {
					rows++;
				}
			}
			assertEquals(file.getName(), 64002, rows);
		}
	}

	@Test
	public void saveDataFileWritesFormattedJson() throws Exception {
		// The parent folder 新目录 does not exist yet, so the module is expected to create it.
		File out = new File(TaskServer.tempDir(), "新目录/数据.json");
		noDataTask("数据生成文件", "\"task\": {\"writePath\": \"" + out.getPath() + "\", \"data\": {\"名称\": \"白细胞\", \"值\": [1, 2]}}");
		String text = FileUtils.readFileToString(out, StandardCharsets.UTF_8);
		// The JSON is compared as parsed objects, so key order and whitespace don't matter. The
		// newline check then expects the text to be pretty-printed.
		assertEquals(text, JSONObject.parseObject("{\"名称\": \"白细胞\", \"值\": [1, 2]}"), JSONObject.parseObject(text));
		assertEquals(text, true, text.contains("\n"));
	}

	@Test
	public void updateEncodeReadsTheSymptomExcel() throws Exception {
		File excel = new File(TaskServer.tempDir(), "症状编码.xlsx");
		// The third row repeats 疼痛 with code Z09. The expected output keeps only the first 疼痛
		// (Z01) and stores a null HTCode where HT编码 is empty. The code is 编码1 followed by 编码2, and
		// type is 功能形态词.
		excel(excel, "功能+形态", new Object[][] { { "编码1", "编码2", "HT编码", "功能/形态中心词", "", "", "症状描述标准词" },
				{ "Z", "01", "", "疼痛", "", "", "疼痛" }, { "Z", "05", "HT5", "麻木", "", "", "感觉麻木" }, { "Z", "09", "", "疼痛", "", "", "重复" } });
		File json = new File(excel.getParentFile(), "zz.json");
		// The router $ to $ copies each produced document whole into the h11_update_encode
		// collection. jsonPath names a second output, a JSON object keyed by word.
		TaskServer.runTask("""
				{"taskname": "h11更新数据编码", "datasources": {
					"reader": {"source_type": "no_data_module", "module_name": "更新数据编码", "filename": "%s", "type": "症状", "jsonPath": "%s"},
					"writter": {"source_type": "mongodb", "db_conf": "local", "tablename": "h11_update_encode", "write_mode": "insert_new"}},
				"routers": [{"from_path": "$", "to_path": "$"}]}
				""".formatted(excel.getPath(), json.getPath()));
		List<String> codes = new ArrayList<String>();
		// Sorting by word makes the order of the documents fixed for the string comparison.
		for (Document doc : TaskServer.mongo().getCollection("h11_update_encode").find().sort(new Document("word", 1))) {
			codes.add(doc.getString("word") + "|" + doc.getString("功能/形态中心词") + "|" + doc.getString("type") + "|" + doc.getString("code") + "|"
					+ doc.getString("HTCode") + "|" + doc.getString("症状描述标准词"));
		}
		assertEquals("[疼痛|疼痛|功能形态词|Z01|null|疼痛, 麻木|麻木|功能形态词|Z05|HT5|感觉麻木]", codes.toString());
		assertEquals("Z05", JSONObject.parseObject(FileUtils.readFileToString(json, StandardCharsets.UTF_8)).getJSONObject("麻木").getString("code"));
	}
}
