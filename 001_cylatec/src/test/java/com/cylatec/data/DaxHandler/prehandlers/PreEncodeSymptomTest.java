/*
 * Seeds a Mongo symptom-code table and writes a one-sheet xlsx code file, then runs one task whose
 * debug reader passes a single document through two encoders. One takes its codes from the query
 * reader named 症状编码; the other takes them from the Excel file given as code_path. Both results
 * land under 编码 in the output collection. The two sources give 麻木 different codes (Z05/HT5 in
 * Mongo, Z06/HT6 in Excel), so the assertions show that each handler read its own source.
 */
package com.cylatec.data.DaxHandler.prehandlers;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.cylatec.data.DaX.TaskServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.bson.Document;
import org.junit.Test;

/**
 * 数据编码(编码取自Mongo表"症状编码") 和 对症状编码(编码取自code_path的Excel)
 */
public class PreEncodeSymptomTest {

	@Test
	public void encodesSymptomsFromMongoAndFromExcel() throws Exception {
		// 痛 is a second head word sharing code Z01 with 疼痛. Only the 麻木 row carries HTCode and the
		// standard word 感觉麻木, and both reappear in the expected 数据编码 headword.
		TaskServer.mongo().getCollection("h11_zz_code").insertMany(Arrays.asList(
				new Document("功能/形态中心词", "疼痛").append("code", "Z01").append("症状描述标准词", "疼痛").append("type", "功能形态词"),
				new Document("功能/形态中心词", "痛").append("code", "Z01").append("症状描述标准词", "疼痛"),
				new Document("功能/形态中心词", "麻木").append("code", "Z05").append("HTCode", "HT5").append("症状描述标准词", "感觉麻木")));
		File excel = new File(TaskServer.tempDir(), "症状编码.xlsx");
		// Try-with-resources closes the workbook and the stream before runTask starts, so the
		// encoder reads a complete file.
		try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(excel)) {
			Sheet sheet = wb.createSheet("功能+形态");
			// The header row comes first. The expected code Z06 equals 编码1 followed by 编码2 ("Z" +
			// "06"). Columns 4 and 5 stay blank, so the standard word sits at index 6.
			String[][] rows = { { "编码1", "编码2", "HT编码", "功能/形态中心词", "", "", "症状描述标准词" }, { "Z", "01", "", "疼痛", "", "", "疼痛" },
					{ "Z", "06", "HT6", "麻木", "", "", "麻木" } };
			for (int r = 0; r < rows.length; r++) {
				Row row = sheet.createRow(r);
				for (int c = 0; c < rows[r].length; c++) {
					row.createCell(c).setCellValue(rows[r][c]);
				}
			}
			wb.write(out);
		}
		// The xlsx path is spliced into code_path. The query reader's key 症状编码 is the name the
		// 数据编码 handler looks up when type is 症状.
		TaskServer.runTask("""
				{"taskname": "h11症状编码", "datasources": {
					"reader": {"source_type": "debug", "debug_doc": {"症状": {"描述": "手指麻木"}},
						"prehandlers": [{"数据编码": {"type": "症状", "from_path": "症状.描述", "generated_path": "编码.数据编码"}},
							{"对症状编码": {"from_path": "症状.描述", "generated_path": "编码.对症状编码", "code_path": "%s"}}]},
					"query_readers": {"症状编码": {"source_type": "mongodb", "db_conf": "local", "tablename": "h11_zz_code"}},
					"writter": {"source_type": "mongodb", "db_conf": "local", "tablename": "h11_zz_encoded", "write_mode": "insert_new"}},
				"routers": [{"from_path": "$", "to_path": "$"}]}
				""".formatted(excel.getPath()));
		// Only the 编码 subdocument is compared; it is parsed with fastjson so its keys can be
		// serialized in sorted order.
		JSONObject encoded = JSONObject.parseObject(TaskServer.mongo().getCollection("h11_zz_encoded").find().first().toJson()).getJSONObject("编码");
		// MapSortField sorts the keys, so the string comparison does not depend on insertion
		// order. For 手指麻木, the head word 麻木 matches, and the rest becomes uncode and
		// decorate.word, with the matched part shown as **.
		assertEquals("{\"code\":\"Z05\",\"decorate\":{\"word\":\"手指**\"},\"headword\":{\"HTCode\":\"HT5\",\"code\":\"Z05\",\"word\":\"麻木\",\"症状描述标准词\":\"感觉麻木\"},\"uncode\":\"手指**\"}",
				JSON.toJSONString(encoded.getJSONObject("数据编码"), SerializerFeature.MapSortField));
		assertEquals("{\"code\":\"Z06\",\"decorate\":{\"word\":\"手指**\"},\"headword\":{\"HTCode\":\"HT6\",\"code\":\"Z06\",\"word\":\"麻木\",\"症状描述标准词\":\"麻木\"},\"uncode\":\"手指**\"}",
				JSON.toJSONString(encoded.getJSONObject("对症状编码"), SerializerFeature.MapSortField));
	}
}
