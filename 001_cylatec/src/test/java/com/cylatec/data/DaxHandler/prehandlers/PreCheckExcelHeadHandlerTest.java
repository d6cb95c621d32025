/*
 * Builds a folder tree of workbooks that hold only a header row, plus some other files. It points
 * the 检查表头是否正确 reader prehandler at two folders and checks the rows it logs to MongoDB against a
 * CSV that lists the required columns per table. The folder name picks the table specification: 用药
 * is checked against 药名, 剂量 and 频次, while 手术 has no specification.
 */
package com.cylatec.data.DaxHandler.prehandlers;

import static org.junit.Assert.assertEquals;

import com.cylatec.data.DaX.TaskServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.bson.Document;
import org.junit.Test;

/**
 * 检查表头是否正确: 文件夹名对应表头说明里的表, 其下每个Excel的表头必须有该表的全部列, 结果写到log_writter
 */
public class PreCheckExcelHeadHandlerTest {

	/** 表头里的Integer写成数字 */
	private static void excel(File file, Object... heads) throws Exception {
		// Writes a single sheet whose first row holds the given headings. Integer values become
		// numeric cells, so the checker meets a heading that is not a string. Any other value must
		// be a String, or the cast fails.
		try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
			Row row = wb.createSheet().createRow(0);
			for (int i = 0; i < heads.length; i++) {
				if (heads[i] instanceof Integer) {
					row.createCell(i).setCellValue((Integer) heads[i]);
				} else {
					row.createCell(i).setCellValue((String) heads[i]);
				}
			}
			wb.write(out);
		}
	}

	@Test
	public void reportsMissingHeadsPerFolder() throws Exception {
		File dir = TaskServer.tempDir();
		File heads = new File(dir, "表头说明.csv");
		// The trailing empty cell in the 诊断表 row gives that table only two required columns.
		FileUtils.writeStringToFile(heads, "表名称,列1,列2,列3\n用药表,药名,剂量,频次\n诊断表,诊断名称,诊断时间,\n", StandardCharsets.UTF_8);
		File drug = new File(dir, "用药");
		new File(drug, "二月").mkdirs();
		excel(new File(drug, "一月.xlsx"), "药名", "频次", "剂量", "备注");
		// This nested file lacks 剂量 and 频次, and it is the only file that lacks 频次. The padded " 药名
		// " is expected to count as present, since it is not reported.
		excel(new File(drug, "二月/二月.xlsx"), " 药名 ");
		// 表头有数字单元格: 报告该文件, 其余文件照常检查
		excel(new File(drug, "三月.xlsx"), "药名", "剂量", "频次", 2024);
		// A file that is not a workbook is reported as 不是Excel文件, and the other files are still
		// checked.
		FileUtils.writeStringToFile(new File(drug, "说明.txt"), "", StandardCharsets.UTF_8);
		// An empty folder whose name matches no table is reported as 没有对应的表头说明数据.
		new File(dir, "手术").mkdirs();
		TaskServer.runTask("""
				{"taskname": "h11检查表头是否正确", "datasources": {
					"reader": {"source_type": "debug", "debug_doc": [{"path": "%s"}, {"path": "%s"}], "prehandlers": ["检查表头是否正确"]},
					"pre_readers": {"表头说明": {"source_type": "csv", "filename": "%s", "charset": "UTF-8"}},
					"writter": {"source_type": "debug"},
					"log_writter": {"source_type": "mongodb", "db_conf": "local", "tablename": "h11_head_check", "write_mode": "insert_new"}},
				"routers": [{"from_path": "$", "to_path": "$"}]}
				""".formatted(drug.getPath(), new File(dir, "手术").getPath(), heads.getPath()));
		List<String> log = new ArrayList<String>();
		for (Document doc : TaskServer.mongo().getCollection("h11_head_check").find()) {
			// Absent fields would print as "null". The expected rows show empty strings instead,
			// so each logged row holds all four fields.
			log.add(doc.getString("folderName") + "|" + doc.getString("fileName") + "|" + doc.getString("title") + "|" + doc.getString("result"));
		}
		// 文件的检查顺序随文件系统, 只比较前两行和排序后的其余行
		assertEquals("[|||, 用药|||]", log.subList(0, 2).toString());
		List<String> rest = new ArrayList<String>(log.subList(2, log.size()));
		rest.sort(null);
		// The 频次 row with blank folder and file names is 二月.xlsx's second missing column: only the
		// first row for that file carries its name.
		assertEquals("[|||, ||频次|不存在, |三月.xlsx||Unsupported cell type, 第一行表头只允许字符串!, |二月.xlsx|剂量|不存在, |说明.txt||不是Excel文件, "
				+ "手术|||没有对应的表头说明数据]", rest.toString());
	}
}
