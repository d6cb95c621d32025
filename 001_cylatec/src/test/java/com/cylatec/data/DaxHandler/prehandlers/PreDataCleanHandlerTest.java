/*
 * Writes small workbooks for use as knowledge bases. It then runs 数据清洗 in lab mode and in
 * medication mode through PreFieldHandlersTest.runToMongo and checks the computed fields of the
 * stored documents. The workbooks include blank leading cells, trailing empty headings and rows
 * with empty keys. A final task checks the error answer given when the knowledge base file is
 * missing.
 */
package com.cylatec.data.DaxHandler.prehandlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;

import com.cylatec.data.DaX.TaskServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.bson.Document;
import org.junit.Test;

/**
 * 数据清洗: 化验按知识库和单位表判断结果, 用药按映射表算出时间和剂量
 */
public class PreDataCleanHandlerTest {

	/** sheets: 表名, 各行(首行为表头) */
	static String xlsx(File file, Object... sheets) throws Exception {
		// Arguments alternate between sheet name and row array, so an odd count fails with an
		// index error. A null cell is not created, numbers are stored as doubles, and anything
		// else must be a String. The path is returned so it can be placed into task JSON.
		try (XSSFWorkbook workbook = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
			for (int s = 0; s < sheets.length; s += 2) {
				Sheet sheet = workbook.createSheet((String) sheets[s]);
				Object[][] rows = (Object[][]) sheets[s + 1];
				for (int r = 0; r < rows.length; r++) {
					Row row = sheet.createRow(r);
					for (int c = 0; c < rows[r].length; c++) {
						if (rows[r][c] == null) {
							continue; // 没有这个单元格
						} else if (rows[r][c] instanceof Number) {
							row.createCell(c).setCellValue(((Number) rows[r][c]).doubleValue());
						} else {
							row.createCell(c).setCellValue((String) rows[r][c]);
						}
					}
				}
			}
			workbook.write(out);
		}
		return file.getPath();
	}

	@Test
	public void cleansLabResultsAndMedication() throws Exception {
		File dir = TaskServer.tempDir();
		// 表头从B列开始, 后面跟空白标题; 单位纠正表有缺第一格的行
		String labKb = xlsx(new File(dir, "化验知识库.xlsx"), "知识库", new Object[][] {
				{ null, "标准化验名", "单位", "参考值下限（男）", "参考值上限（男）", "" }, { null, "血糖", "mmol/L", 3.9, 6.1 } });
		String units = xlsx(new File(dir, "化验单位表.xlsx"), "单位映射", new Object[][] { { "原单位", "单位" }, { "mg/dl", "mg/dL" } }, "单位换算",
				new Object[][] { { "单位", "标准单位", "比例" }, { "mg/dL", "mmol/L", 18 } }, "单位纠正",
				new Object[][] { { "化验名", "原单位", "单位" }, { null, "mg/dl", "mmol/L" } });
		// The tests index the stored documents by input position, so runToMongo must return them
		// in input order.
		ArrayList<Document> labs = PreFieldHandlersTest.runToMongo("h8_clean_lab", """
				[{"标准化验名": "血糖", "最终-化验结果": "180", "最终-化验单位": "mg/dl"}, {"标准化验名": "血糖", "最终-化验结果": "阳性"},
				{"标准化验名": "血糖", "最终-化验结果": "3.0", "最终-化验单位": "mmol/L"}, {"标准化验名": "血糖", "最终-化验结果": "+-", "最终-化验单位": "mg/dl"},
				{"标准化验名": "血糖", "最终-化验结果": "-（+）"}]""",
				"[{\"数据清洗\": {\"type\": \"化验\", \"查询知识库\": \"%s\", \"化验单位表\": \"%s\"}}]".formatted(labKb, units));

		// 180 mg/dl maps to mg/dL and is divided by the ratio 18, giving 10 mmol/L. That is above
		// the male upper limit of 6.1, so the result is 异常高 with code 11, and with no qualitative
		// text 定性判断 is 未提及. The conversion still happens, so the 单位纠正 row without a 化验名 is
		// expected not to apply.
		assertEquals("10 mmol/L 异常高 未提及 异常高 11", fields(labs.get(0), "标准定量数值", "标准单位", "定量判断", "定性判断", "最终判断", "最终判断编码"));
		// 阳性 has no number, so only the qualitative result counts: 定量判断 is 无法判断, and the final
		// result follows the qualitative 异常, with code 10.
		assertEquals("阳性 异常 无法判断 异常 10", fields(labs.get(1), "定性描述", "定性判断", "定量判断", "最终判断", "最终判断编码"));
		// 偏高与上限比, 偏低与下限比
		assertEquals("+" + 10f / 6.1f + " 异常低 -" + 3.0f / 3.9f, fields(labs.get(0), "与正常范围比值") + " " + fields(labs.get(2), "定量判断", "与正常范围比值"));
		// 正负号组合是阴性; 没有数值的不换算成标准定量数值
		assertEquals("阴性 正常 null 无法判断 正常 阴性", fields(labs.get(3), "定性描述", "定性判断", "标准定量数值", "定量判断", "最终判断")
				+ " " + fields(labs.get(4), "定性描述"));

		String mappings = xlsx(new File(dir, "用药映射.xlsx"), "时间映射表", new Object[][] { { "时间单位", "映射比例", "" }, { "周", 7 } }, "剂量映射表",
				new Object[][] { { "剂量单位", "映射比例" }, { "片", 0.5 } });
		ArrayList<Document> medications = PreFieldHandlersTest.runToMongo("h8_clean_medication", """
				[{"备注": "口服2周", "时间计算表达式": "N[0]*T[0]", "剂量": "每次3片", "剂量计算表达式": "N[0]*U[0]"},
				{"备注": "口服3天", "时间计算表达式": "N[0]"}]""",
				"[{\"数据清洗\": {\"type\": \"用药\", \"查询知识库\": \"%s\"}}]".formatted(mappings));

		// 口服2周 gives N[0]=2 times the 周 ratio 7, which is 14.0. 每次3片 gives 3 times the 片 ratio
		// 0.5, which is 1.5. Both are printed as doubles.
		assertEquals("14.0 1.5", fields(medications.get(0), "清洗所得时间", "清洗所得剂量"));
		// 没有剂量的只算时间
		assertEquals("3.0 null", fields(medications.get(1), "清洗所得时间", "清洗所得剂量"));

		// 时间映射表缺时间单位列(映射为空), 剂量映射表有单位为空的行: 不匹配任何时间单位, 空单位的行不用
		mappings = xlsx(new File(dir, "用药映射2.xlsx"), "时间映射表", new Object[][] { { "单位", "映射比例" }, { "周", 7 } }, "剂量映射表",
				new Object[][] { { "剂量单位", "映射比例" }, { "片", 0.5 }, { "", 1 } });
		medications = PreFieldHandlersTest.runToMongo("h8_clean_medication2", """
				[{"备注": "口服2周", "时间计算表达式": "N[0]*T.length", "剂量": "每次3片", "剂量计算表达式": "N[0]*U[0]"}]""",
				"[{\"数据清洗\": {\"type\": \"用药\", \"查询知识库\": \"%s\"}}]".formatted(mappings));
		assertEquals("null 1.5", fields(medications.get(0), "清洗所得时间", "清洗所得剂量"));
		// 查询知识库不存在时任务报错
		String answer = TaskServer.post("/start_trans_data", JSONObject.parseObject("""
				{"taskname": "h8_clean_missing", "datasources": {"reader": {"source_type": "debug", "debug_doc": {"备注": "口服3天"},
				"prehandlers": [{"数据清洗": {"type": "用药", "查询知识库": "%s"}}]}, "writter": {"source_type": "empty"}}}"""
				.formatted(new File(dir, "无此文件.xlsx").getPath()))).toJSONString();
		assertTrue(answer, answer.contains("\"code\":\"1\"") && answer.contains("无此文件.xlsx"));
	}

	/**
	 * doc.get returns null for a missing field, and append prints it as null, which several
	 * expectations rely on.
	 */
	private static String fields(Document doc, String... names) {
		StringBuilder text = new StringBuilder();
		for (String name : names) {
			text.append(text.length() == 0 ? "" : " ").append(doc.get(name));
		}
		return text.toString();
	}
}
