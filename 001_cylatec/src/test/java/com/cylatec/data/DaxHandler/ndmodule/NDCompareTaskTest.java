/*
 * Checks the 金标比对 no-data module against structured diagnoses in MongoDB. compare() seeds one
 * msdata record, writes a gold Excel file and a mapping JSON, runs the task and opens the result
 * workbook. The Excel file and the mapping must exist before runTask, because the config only
 * passes their paths. The single test calls compare three times with different record ids, each
 * time reading 对比结果, 剩余结构化数据 or the first sheet of the new result.
 */
package com.cylatec.data.DaxHandler.ndmodule;

import static org.junit.Assert.assertEquals;

import com.cylatec.data.DaX.TaskServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.bson.Document;
import org.junit.Test;

/**
 * 金标比对: 金标Excel与msdata中的结构化诊断逐组比对
 */
public class NDCompareTaskTest {

	/** msdata里存一份含三个诊断的病历(原文为患者有高血压，冠心病，肺炎。), 写金标Excel(Integer写成数字)和映射, 跑金标比对(连接串带选项), 返回结果Excel */
	private static Workbook compare(String recordid, String mappingJson, Object[]... rows) throws Exception {
		// The recordid must match the RID column of the gold rows so that the three diagnoses are
		// compared with them. The 原文位置 offsets follow the source text character by character: 患者有
		// starts at 0, 高血压 at 3, the comma at 6, 冠心病 at 7, and so on up to the full stop at 13.
		TaskServer.mongo().getCollection("msdata").insertOne(Document.parse("{recordid:'" + recordid + "', msdata:{"
				+ "原文位置:[{word:'患者有',开始位置:'0'},{word:'高血压',开始位置:'3'},{word:'，',开始位置:'6'},{word:'冠心病',开始位置:'7'},"
				+ "{word:'，',开始位置:'10'},{word:'肺炎',开始位置:'11'},{word:'。',开始位置:'13'}],"
				+ "诊断:[{诊断名称:'高血压',上下文:'患者有高血压',上下文开始位置:0,位置:'3'},{诊断名称:'冠心病',上下文:'冠心病',上下文开始位置:7,位置:'7'},"
				+ "{诊断名称:'肺炎',上下文:'肺炎',上下文开始位置:11,位置:'11'}]}}"));

		File dir = TaskServer.tempDir();
		Workbook workbook = new XSSFWorkbook();
		Sheet sheet = workbook.createSheet();
		for (int i = 0; i < rows.length; i++) {
			Row row = sheet.createRow(i);
			for (int j = 0; j < rows[i].length; j++) {
				// Integer values become numeric cells, which lets a test give the RID as the
				// number 4002. Every other value is cast to String, so any other type throws
				// ClassCastException. An empty Object[] leaves a created row with no cells.
				if (rows[i][j] instanceof Integer) {
					row.createCell(j).setCellValue((Integer) rows[i][j]);
				} else {
					row.createCell(j).setCellValue((String) rows[i][j]);
				}
			}
		}
		try (FileOutputStream out = new FileOutputStream(new File(dir, "金标.xlsx"))) {
			workbook.write(out);
		}
		File mapping = new File(dir, "mapping.json");
		FileUtils.writeStringToFile(mapping, mappingJson, StandardCharsets.UTF_8);

		// excelPath is built by appending /金标.xlsx to the directory. The mongoUrl carries a query
		// option, so the module has to accept a connection string with parameters.
		TaskServer.runTask("{\"taskname\":\"h4金标比对\",\"datasources\":{\"reader\":{\"source_type\":\"no_data_module\",\"module_name\":\"金标比对\"}},"
				+ "\"config\":{\"type\":\"诊断\",\"excelPath\":\"" + dir.getPath() + "/金标.xlsx\",\"mongoUrl\":\"mongodb://127.0.0.1:27017/dax?connectTimeoutMS=10000\","
				+ "\"compareConfigPath\":\"" + mapping.getPath() + "\"}}");
		// The test expects the module to write its result next to the gold file under this fixed
		// name.
		return WorkbookFactory.create(new File(dir, "_比对结果_诊断_金标.xlsx"));
	}

	@Test
	public void comparesGoldRowsWithStructuredEntities() throws Exception {
		String src = "患者有高血压，冠心病，肺炎。";
		// In the mapping, key E with 对比列 E compares gold column E (诊断名称, cell index 4) with the
		// entity field 诊断名称. The two gold rows name 高血压, which exists, and 糖尿病, which does not.
		Workbook result = compare("h4-R1", "{\"mapping\":{\"E\":{\"诊断\":[\"诊断名称\"],\"对比列\":[\"E\"]}}}",
				new Object[] {"编号", "科室", "RID", "原文", "诊断名称"}, new Object[] {"1", "内科", "h4-R1", src, "高血压"}, new Object[] {"2", "内科", "h4-R1", src, "糖尿病"});
		// 对比结果: 每行为金标与实体的配对(E列为实体值), H列为评分; 没有金标对应的实体单独一行
		Sheet compared = result.getSheet("对比结果");
		// getLastRowNum is zero-based, so 3 means a header plus three rows: two gold rows and one
		// entity with no gold counterpart.
		assertEquals(3, compared.getLastRowNum());
		assertEquals("高血压 100.0", compared.getRow(1).getCell(4).getStringCellValue() + " " + compared.getRow(1).getCell(7).getNumericCellValue());
		// The 糖尿病 gold row is expected to pair with the unmatched 冠心病 entity and score 20. 肺炎 has
		// no gold row left and scores 0.
		assertEquals("冠心病 20.0", compared.getRow(2).getCell(4).getStringCellValue() + " " + compared.getRow(2).getCell(7).getNumericCellValue());
		assertEquals("肺炎 0.0", compared.getRow(3).getCell(4).getStringCellValue() + " " + compared.getRow(3).getCell(7).getNumericCellValue());
		// 剩余结构化数据: 逐行比对后没有配上金标的实体
		Row other = result.getSheet("剩余结构化数据").getRow(1);
		// Columns 0 to 2 of a remaining row hold the RID, the record's source text and the entity
		// value.
		assertEquals("h4-R1 " + src + " 肺炎", other.getCell(0).getStringCellValue() + " " + other.getCell(1).getStringCellValue() + " " + other.getCell(2).getStringCellValue());
		// Only 肺炎 stays unmatched here, so the sheet has no second data row.
		assertEquals(null, result.getSheet("剩余结构化数据").getRow(2));

		// RID为数字单元格; 金标列E, 输出列F: 剩余结构化数据按输出列取实体值
		result = compare("4002", "{\"mapping\":{\"F\":{\"诊断\":[\"诊断名称\"],\"对比列\":[\"E\"]}}}",
				new Object[] {"编号", "科室", "RID", "原文", "诊断名称"}, new Object[] {"1", "内科", 4002, src, "高血压"});
		// With a single gold row, both 冠心病 and 肺炎 remain. The numeric RID is still expected back
		// as the string 4002, and the entity values come from the output column F.
		Sheet others = result.getSheet("剩余结构化数据");
		assertEquals("4002 冠心病, 4002 肺炎", others.getRow(1).getCell(0).getStringCellValue() + " " + others.getRow(1).getCell(2).getStringCellValue() + ", "
				+ others.getRow(2).getCell(0).getStringCellValue() + " " + others.getRow(2).getCell(2).getStringCellValue());

		// 金标行间共有5个空行(不连续): 之后的金标行照常评分计数
		Object[] empty = {};
		// The gold sheet ends up with rows at indices 0, 1, 5 and 8, with the gaps 2 to 4 and 6 to
		// 7 left empty.
		result = compare("h4-R3", "{\"mapping\":{\"E\":{\"诊断\":[\"诊断名称\"],\"对比列\":[\"E\"]}}}", new Object[] {"编号", "科室", "RID", "原文", "诊断名称"},
				new Object[] {"1", "内科", "h4-R3", src, "高血压"}, empty, empty, empty, new Object[] {"2", "内科", "h4-R3", src, "冠心病"}, empty, empty,
				new Object[] {"3", "内科", "h4-R3", src, "肺炎"});
		// Three gold rows are present. The first result sheet is expected to hold the string 3 in
		// column 7 of row 1, and the last gold row (index 8, 肺炎), after both gaps, still to score
		// 100 in column 6.
		assertEquals("3", result.getSheetAt(0).getRow(1).getCell(7).getStringCellValue());
		assertEquals(100.0, result.getSheetAt(0).getRow(8).getCell(6).getNumericCellValue(), 0);
	}
}
