package com.cylatec.data.DaxHandler.prehandlers;

import static org.junit.Assert.assertEquals;

import com.cylatec.data.DaX.TaskServer;
import com.mongodb.client.MongoCollection;

import java.util.ArrayList;

import org.bson.Document;
import org.junit.Test;

/**
 * 症状数据: 实体标准化(症状)写进标准化表, 再HDP拆分症状、处理HDP症状标准化数据
 */
public class PreHDPSymptomTest {

	static final String TASK = """
			{"taskname": "%s", "datasources": {
				"reader": {"source_type": "mongodb", "db_conf": "local", "tablename": "h10_hdp_zz", "prehandlers": ["%1$s"]},
				"writter": {"source_type": "mongodb", "db_conf": "local", "tablename": "h10_hdp_out", "write_mode": "insert_new"}},
			"routers": [{"from_path": "$", "to_path": "$"}]}
			""";

	@Test
	public void standardizeSplitAndCleanSymptoms() throws Exception {
		MongoCollection<Document> standard = TaskServer.mongo().getCollection("h10_hdp_zz");
		standard.insertOne(Document.parse("{RID:'R1', EID:'旧数据'}"));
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
		assertEquals("[E1_症状_0 R1 P1 湘雅医院 疼痛 头  false, E1_功能描述_0 R1 P1 湘雅医院   血压 false, "
				+ "E1_功能描述_1 R1 P1 湘雅医院   尿蛋白 false, E1_功能描述_2 R1 P1 湘雅医院   水肿 false]", rows.toString());

		TaskServer.runTask(TASK.formatted("HDP拆分症状"));
		Document pain = standard.find(new Document("EID", "E1_症状_0")).first();
		assertEquals("左侧 右侧 null", pain.get("部位描述1") + " " + pain.get("部位描述2") + " " + pain.get("部位描述3"));
		assertEquals("3次 加重 阵发", pain.get("症状描述1") + " " + pain.get("症状描述2") + " " + pain.get("症状描述3"));

		// 有定量描述没有定性描述的行不是重复, 丢掉
		standard.insertOne(Document.parse("{EID:'E2', 体征:'心率', 体征定量描述:'80', 体征定量单位:'次/分'}"));
		TaskServer.runTask(TASK.formatted("处理HDP症状标准化数据"));
		rows.clear();
		for (Document doc : TaskServer.mongo().getCollection("h10_hdp_out").find()) {
			rows.add(doc.get("体征") + ":" + doc.get("体征定量描述") + ":" + doc.get("体征定性描述"));
		}
		assertEquals("[血压:5:, 尿蛋白::阳性]", rows.toString());
	}
}
