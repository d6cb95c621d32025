/*
 * Runs three symptom handlers in order over the shared table h10_hdp_zz. 实体标准化 writes one row per
 * kept entity through the query reader named writter. HDP拆分症状 splits the &-joined descriptions in
 * place. 处理HDP症状标准化数据 then copies the remaining 体征 rows to h10_hdp_out. A second test standardizes
 * two medication entries against a six-sheet xlsx and checks the computed total dose.
 */
package com.cylatec.data.DaxHandler.prehandlers;

import static org.junit.Assert.assertEquals;

import com.cylatec.data.DaX.TaskServer;
import com.mongodb.client.MongoCollection;

import java.io.File;
import java.util.ArrayList;

import org.bson.Document;
import org.junit.Test;

/**
 * 症状数据: 实体标准化(症状)写进标准化表, 再HDP拆分症状、处理HDP症状标准化数据
 */
public class PreHDPSymptomTest {

	/**
	 * %1$s reuses the first argument, so one formatted argument serves as both the task name and
	 * the prehandler name.
	 */
	static final String TASK = """
			{"taskname": "%s", "datasources": {
				"reader": {"source_type": "mongodb", "db_conf": "local", "tablename": "h10_hdp_zz", "prehandlers": ["%1$s"]},
				"writter": {"source_type": "mongodb", "db_conf": "local", "tablename": "h10_hdp_out", "write_mode": "insert_new"}},
			"routers": [{"from_path": "$", "to_path": "$"}]}
			""";

	@Test
	public void standardizeSplitAndCleanSymptoms() throws Exception {
		MongoCollection<Document> standard = TaskServer.mongo().getCollection("h10_hdp_zz");
		// The listing below has no 旧数据 row, so standardizing removes earlier rows with the same
		// RID.
		standard.insertOne(Document.parse("{RID:'R1', EID:'旧数据'}"));
		// The main writer is empty. Standardized rows go through the query reader called writter
		// into h10_hdp_zz.
		TaskServer.runTask("""
				{"taskname": "实体标准化", "datasources": {
					"reader": {"source_type": "debug", "debug_doc": {"_id": "E1", "recordid": "R1", "patientid": "P1", "recordType": "入院记录",
						"hospital": "湘雅医院", "ProjectName": "HDP", "HDP_Version": "1.0", "msdata": {
						"症状": [{"症状": "疼痛", "部位": "头", "部位描绘": "左侧&和&右侧", "症状描绘": "3&次&及&加重/阵发", "是否在检查项内": "否", "段落标题": "现病史"},
							{"症状": "咳嗽", "是否在检查项内": "否", "段落标题": "家族史"},
							{"症状": "发热", "是否在检查项内": "是", "段落标题": "现病史"}],
						"功能描述": [{"功能": "血压", "体征定量": "5", "观察值单位": "mm", "功能描述": "5mm", "是否在检查项内": "否", "段落标题": "体格检查"},
							{"功能": "尿蛋白", "体征定量": "阳性", "功能描述": "阳性", "是否在检查项内": "否", "段落标题": "体格检查"},
							{"功能": "水肿", "体征定量": "1", "观察值单位": "度", "功能描述": "轻度", "是否在检查项内": "否", "段落标题": "体格检查"}]}},
						"prehandlers": [{"实体标准化": {"type": "症状"}}]},
					"query_readers": {"writter": {"source_type": "mongodb", "db_conf": "local", "tablename": "h10_hdp_zz"}},
					"writter": {"source_type": "empty"}}}
				""");

		ArrayList<String> rows = new ArrayList<String>();
		for (Document doc : standard.find()) {
			rows.add(doc.get("EID") + " " + doc.get("RID") + " " + doc.get("PID") + " " + doc.get("医院") + " " + doc.get("症状1") + " "
					+ doc.get("部位1") + " " + doc.get("体征") + " " + doc.get("需要DQC"));
		}
		// EIDs take the form _id_group_index. 咳嗽 (family history) and 发热 (是否在检查项内 是) produce no
		// row. 功能描述 entries leave 症状1 empty and put 功能 into 体征.
		assertEquals("[E1_症状_0 R1 P1 湘雅医院 疼痛 头  false, E1_功能描述_0 R1 P1 湘雅医院   血压 false, "
				+ "E1_功能描述_1 R1 P1 湘雅医院   尿蛋白 false, E1_功能描述_2 R1 P1 湘雅医院   水肿 false]", rows.toString());

		TaskServer.runTask(TASK.formatted("HDP拆分症状"));
		Document pain = standard.find(new Document("EID", "E1_症状_0")).first();
		// 左侧&和&右侧 keeps the two sides and drops the connective 和, leaving 部位描述3 null.
		assertEquals("左侧 右侧 null", pain.get("部位描述1") + " " + pain.get("部位描述2") + " " + pain.get("部位描述3"));
		// 3&次&及&加重/阵发 joins the number with its unit, drops 及 and also splits on /.
		assertEquals("3次 加重 阵发", pain.get("症状描述1") + " " + pain.get("症状描述2") + " " + pain.get("症状描述3"));

		// 有定量描述没有定性描述的行不是重复, 丢掉
		standard.insertOne(Document.parse("{EID:'E2', 体征:'心率', 体征定量描述:'80', 体征定量单位:'次/分'}"));
		TaskServer.runTask(TASK.formatted("处理HDP症状标准化数据"));
		rows.clear();
		for (Document doc : TaskServer.mongo().getCollection("h10_hdp_out").find()) {
			rows.add(doc.get("体征") + ":" + doc.get("体征定量描述") + ":" + doc.get("体征定性描述"));
		}
		// Only 血压, with its quantity, and 尿蛋白, with its qualitative value, reach h10_hdp_out; 水肿
		// and the added 心率 row do not.
		assertEquals("[血压:5:, 尿蛋白::阳性]", rows.toString());
	}

	@Test
	public void standardizeMedicationTotalDose() throws Exception {
		// Each name/array pair becomes a sheet whose first row is the header; the helper returns
		// the file path.
		String file = PreDataCleanHandlerTest.xlsx(new File(TaskServer.tempDir(), "用药标准化.xlsx"),
				"用药名称", new Object[][] { { "用药", "通用名(拆除剂型)" }, { "阿司匹林肠溶片", "阿司匹林" } },
				"方式", new Object[][] { { "用药方式", "标准化" }, { "口服", "口服" } },
				"频次", new Object[][] { { "频次", "标准化" }, { "tid", "3次/日" }, { "qn", "1次/晚" } },
				"持续时间", new Object[][] { { "用药持续时间", "标准化" }, { "一周", "7天" } },
				"剂量单位", new Object[][] { { "剂量单位", "标准化" }, { "mg", "mg" } },
				"剂量", new Object[][] { { "剂量数值", "标准化" }, { "100", "100" } });
		// One excel query reader per sheet. %1$s makes the sheet name equal the reader name, and
		// the trailing comma lets "writter" follow in the template.
		String readers = "";
		for (String name : new String[] { "用药名称", "方式", "频次", "持续时间", "剂量单位", "剂量" }) {
			readers += "\"%s\": {\"source_type\": \"excel\", \"filename\": \"%s\", \"sheet\": \"%1$s\"}, ".formatted(name, file);
		}
		TaskServer.runTask("""
				{"taskname": "实体标准化", "datasources": {
					"reader": {"source_type": "debug", "debug_doc": {"_id": "E2", "recordid": "R2", "patientid": "P2", "recordType": "入院记录",
						"ProjectName": "HDP", "msdata": {"用药": [
						{"用药": "阿司匹林肠溶片", "用药方式": "口服", "频次": "tid", "用药持续时间": "一周", "剂量单位": "mg", "剂量数值": "100"},
						{"用药": "阿司匹林肠溶片", "用药方式": "口服", "频次": "qn", "用药持续时间": "一周", "剂量单位": "mg", "剂量数值": "100"}]}},
						"prehandlers": [{"实体标准化": {"type": "用药"}}]},
					"query_readers": {%s"writter": {"source_type": "mongodb", "db_conf": "local", "tablename": "h10_yy_standard"}},
					"writter": {"source_type": "empty"}}}
				""".formatted(readers));

		// Worked dose: tid maps to 3次/日, 一周 to 7天 and the dose is 100 mg, so 3 × 7 × 100 = 2100mg.
		// For 1次/晚 the total is left empty.
		ArrayList<String> rows = new ArrayList<String>();
		for (Document doc : TaskServer.mongo().getCollection("h10_yy_standard").find()) {
			rows.add(doc.get("通用名") + " " + doc.get("用药频次") + " " + doc.get("总剂量"));
		}
		// 频次的时间单位不认识时不算总剂量
		assertEquals("[阿司匹林 3次/日 2100mg, 阿司匹林 1次/晚 ]", rows.toString());
	}
}
