/*
 * Runs four check prehandlers through PreCheckHandlersTest.run and compares the CSV of selected
 * columns it returns. Some tests also read the exported workbooks. The entity-code and DQC checks
 * compare debug rows against a seeded Mongo query table. The split check reads a rule workbook
 * made by writeRules and exports rows per category. The patient-entity check picks one value per
 * patient from that patient's records. xlsx reads a first sheet back as comma-joined text for the
 * assertions.
 */
package com.cylatec.data.DaxHandler.prehandlers.check;

import static org.junit.Assert.assertEquals;

import com.cylatec.data.DaX.TaskServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.bson.Document;
import org.junit.Test;

/**
 * 操作实体自检代码、检查DQC数据(比对query_reader的表过滤), 拆分实体自检(按拆分规则表导出Excel), 检查病案实体(按PID生成病人实体)
 */
public class PreCheckEntityHandlersTest {

	@Test
	public void operateEntityCodeFiltersQ1AndMakesEntities() throws Exception {
		// E1 and E4 are stored as Q1 and E2 as Q2; E3 is not stored.
		TaskServer.mongo().getCollection("h9_entity_codes").insertMany(Arrays.asList(new Document("entityId", "E1").append("name", "高血压").append("code", "Q1"),
				new Document("entityId", "E2").append("name", "糖尿病").append("code", "Q2"), new Document("entityId", "E4").append("name", "冠心病").append("code", "Q1")));
		// Column titles shared by both prehandler entries through %1$s.
		String fields = "\"idTitle\": \"ID\", \"nameTitle\": \"名称\", \"codeTitle\": \"代码\"";
		// The first entry filters and the second updates, in that order.
		String out = PreCheckHandlersTest.run("""
				"reader": {"source_type": "debug", "debug_doc": [{"ID": "E1", "名称": "高血压", "代码": "Q1"}, {"ID": "E2", "名称": "糖尿病", "代码": "Q1"},
					{"ID": "E3", "名称": "肺炎", "代码": "Q0"}, {"ID": "E4", "名称": "心绞痛", "代码": "Q1"}, {"名称": "无主键"}, {"ID": "E2", "代码": "Q2"}],
				"prehandlers": [{"操作实体自检代码": {"type": "过滤", %1$s}}, {"操作实体自检代码": {"type": "更新", %1$s}}]},
				"query_reader": {"source_type": "mongodb", "db_conf": "local", "tablename": "h9_entity_codes"}
				""".formatted(fields), "entityId", "name", "code");
		// E1已是Q1且名称未变, 不再输出; 没有名称的也输出
		assertEquals("entityId,name,code\nE2,糖尿病,Q1\nE3,肺炎,Q0\nE4,心绞痛,Q1\nE2,,Q2\n", out);
	}

	@Test
	public void checkDQCRowDropsRowsAlreadyChecked() throws Exception {
		// R1 性别 already has a DQC value, while R2 性别 is stored without one.
		TaskServer.mongo().getCollection("h9_dqc").insertMany(Arrays.asList(new Document("RID", "R1").append("类型", "性别").append("DQC", "Q1"),
				new Document("RID", "R2").append("类型", "性别")));
		String out = PreCheckHandlersTest.run("""
				"reader": {"source_type": "debug", "debug_doc": [{"RID": "R1", "类型": "性别"}, {"RID": "R2", "类型": "性别"}, {"RID": "R1", "类型": "婚姻"}],
					"prehandlers": [{"检查DQC数据": {"checkTitle": "DQC", "key": ["RID", "类型"]}}]},
				"query_reader": {"source_type": "mongodb", "db_conf": "local", "tablename": "h9_dqc"}
				""", "RID", "类型");
		// Only a row whose RID and 类型 match a stored document holding a DQC value is dropped; R1
		// 婚姻 has no match and stays.
		assertEquals("RID,类型\nR2,性别\nR1,婚姻\n", out);
	}

	@Test
	public void filterCheckCodeExportsByRuleSheet() throws Exception {
		File dir = TaskServer.tempDir();
		// The rule sheet is named after the type and starts in column A; one cell may hold several
		// codes separated by 、.
		writeRules(new File(dir, "拆分规则.xlsx"), "性别", 0, new String[][] { { "医院", "PASS", "TQC", "DQC" }, { "湘雅", "S0", "S1、S3", "S2" } });
		String out = PreCheckHandlersTest.run("""
				"reader": {"source_type": "debug", "debug_doc": [{"RID": "R1", "性别自检": "S0"}, {"RID": "R2", "性别自检": "S1"}, {"RID": "R3", "性别自检": "S2"},
					{"RID": "R4", "性别自检": "S3"}, {"RID": "R5", "性别自检": "S4"}],
				"prehandlers": [{"拆分实体自检": {"filterPath": "%1$s/拆分规则.xlsx", "type": "性别", "hospital": "湘雅", "heading": {"PASS": ["RID"]},
					"exportPath": {"PASS": "%1$s/pass.xlsx", "TQC": "%1$s/tqc.xlsx", "ALL": "%1$s/all.xlsx"}}}]}
				""".formatted(dir.getPath()), "RID", "性别自检");
		// 拆分出的行不再往下传; DQC没有导出路径
		assertEquals("RID,性别自检\nR3,S2\nR5,S4\n", out);
		// The PASS export holds only the RID column given in heading; exports without a heading
		// keep every column.
		assertEquals("RID\nR1\n", xlsx(new File(dir, "pass.xlsx")));
		// Both S1 and S3 rows go to TQC because that rule cell lists both codes.
		assertEquals("RID,性别自检\nR2,S1\nR4,S3\n", xlsx(new File(dir, "tqc.xlsx")));
		// ALL gathers every exported row in input order, here the PASS and TQC rows; R3 goes to
		// DQC, which has no export path.
		assertEquals("RID,性别自检\nR1,S0\nR2,S1\nR4,S3\n", xlsx(new File(dir, "all.xlsx")));
	}

	@Test
	public void filterCheckCodeByCombinedCodesFromColumnB() throws Exception {
		File dir = TaskServer.tempDir();
		// 规则表从B列开始
		writeRules(new File(dir, "拆分规则B.xlsx"), "实体", 1, new String[][] { { "医院", "PASS", "TQC", "DQC" }, { "湘雅", "S0+C0", "S2+C1", "S1+C2" } });
		String out = PreCheckHandlersTest.run("""
				"reader": {"source_type": "debug", "debug_doc": [{"RID": "R1", "单行": "S1"}, {"RID": "R2", "单行": "S0", "多行": "C0"},
					{"RID": "R3", "单行": "S2", "多行": "C1"}, {"RID": "R4", "单行": "S1", "多行": "C2"}],
				"prehandlers": [{"拆分实体自检": {"filterPath": "%1$s/拆分规则B.xlsx", "type": "实体", "hospital": "湘雅", "heading": {"PASS": ["RID"], "TQC": ["RID"], "DQC": ["RID"]},
					"exportPath": {"PASS": "%1$s/pass_b.xlsx", "TQC": "%1$s/tqc_b.xlsx", "DQC": "h9_dqc_b.xlsx"}}}]}
				""".formatted(dir.getPath()), "RID");
		// 第一行没有C码, 后面的行也要能找到C码所在的字段
		assertEquals("RID\nR1\n", out);
		assertEquals("RID\nR2\n", xlsx(new File(dir, "pass_b.xlsx")));
		assertEquals("RID\nR3\n", xlsx(new File(dir, "tqc_b.xlsx")));
		// 只有文件名的导出路径存到当前目录
		File dqc = new File("h9_dqc_b.xlsx");
		dqc.deleteOnExit();
		// Read from the working directory, where the bare file name was resolved.
		assertEquals("RID\nR4\n", xlsx(dqc));
	}

	private static String xlsx(File file) throws Exception {
		StringBuilder sb = new StringBuilder();
		try (Workbook wb = WorkbookFactory.create(file)) {
			for (Row row : wb.getSheetAt(0)) {
				// Assumes every cell from the first column up to getLastCellNum exists and holds a
				// string.
				for (int c = 0; c < row.getLastCellNum(); c++) {
					sb.append(c > 0 ? "," : "").append(row.getCell(c).getStringCellValue());
				}
				sb.append("\n");
			}
		}
		return sb.toString();
	}

	@Test
	public void patientEntityGender() throws Exception {
		String out = PreCheckHandlersTest.run("""
				"reader": {"source_type": "debug", "debug_doc": [
					{"PID": "P1", "RID": "R1", "中心": "甲", "最终-性别": "男", "记录时间戳": "2020-01-01 00:00:00"},
					{"PID": "P1", "RID": "R2", "中心": "甲", "最终-性别": "男", "记录时间戳": "2020-01-02 00:00:00"},
					{"PID": "P1", "RID": "R3", "中心": "甲", "最终-性别": "女", "记录时间戳": "2020-01-03 00:00:00"},
					{"PID": "P2", "RID": "R4", "中心": "乙", "最终-性别": "男", "记录时间戳": "2020-01-01 00:00:00"},
					{"PID": "P2", "RID": "R5", "中心": "乙", "最终-性别": "女", "记录时间戳": "2020-02-01 00:00:00"},
					{"PID": "P3", "RID": "R6", "中心": "乙"}],
				"prehandlers": [{"检查病案实体": {"type": "性别"}}]}
				""", "PID", "中心", "性别", "性别取值代码", "性别取值RID");
		// P1男最多; P2男女一样多取最新的; P3没有性别
		assertEquals("PID,中心,性别,性别取值代码,性别取值RID\nP1,甲,男,SEX1,R2\nP2,乙,女,SEX2,R5\nP3,乙,未提及,SEX4,R6\n", out);
	}

	@Test
	public void patientEntitySmokingFromMongoGroups() throws Exception {
		// P1 has both 无 and 有, P2 only 无, and P3 has no smoking value.
		TaskServer.mongo().getCollection("h9_pe_records").insertMany(Arrays.asList(
				new Document("PID", "P1").append("RID", "R1").append("中心", "甲").append("最终-吸烟", "无"),
				new Document("PID", "P1").append("RID", "R2").append("中心", "甲").append("最终-吸烟", "有"),
				new Document("PID", "P2").append("RID", "R3").append("中心", "乙").append("最终-吸烟", "无"),
				new Document("PID", "P3").append("RID", "R4").append("中心", "乙")));
		// 从Mongo读时每个文档是一个病人的所有记录(docs)
		String out = PreCheckHandlersTest.run("""
				"reader": {"source_type": "mongodb", "db_conf": "local", "tablename": "h9_pe_records", "aggregate": [
					{"$group": {"_id": "$PID", "docs": {"$push": "$$ROOT"}}}, {"$sort": {"_id": 1}}], "prehandlers": [{"检查病案实体": {"type": "吸烟"}}]}
				""", "PID", "中心", "吸烟", "吸烟取值代码", "吸烟取值RID");
		// P1's two records disagree and 有 from R2 is chosen. The codes CIGARETTES0 to 2 go with 有,
		// 无 and 未提及.
		assertEquals("PID,中心,吸烟,吸烟取值代码,吸烟取值RID\nP1,甲,有,CIGARETTES0,R2\nP2,乙,无,CIGARETTES1,R3\nP3,乙,未提及,CIGARETTES2,R4\n", out);
	}

	/**
	 * 写拆分规则表: 一个sheet, 从第firstCol列开始
	 */
	private static void writeRules(File rules, String sheetName, int firstCol, String[][] cells) throws Exception {
		// Every cell is shifted right by firstCol, so 1 puts the 医院 header in column B.
		try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream os = new FileOutputStream(rules)) {
			Sheet sheet = wb.createSheet(sheetName);
			for (int r = 0; r < cells.length; r++) {
				Row row = sheet.createRow(r);
				for (int c = 0; c < cells[r].length; c++) {
					row.createCell(c + firstCol).setCellValue(cells[r][c]);
				}
			}
			wb.write(os);
		}
	}
}
