/*
 * Inserts eight documents of several Q表类型 into one collection and runs 检查异常数据 through an empty
 * writer. The test then lists 数据异常 by 序号 to check the per-type rules.
 */
package com.cylatec.data.DaxHandler.qdc.checkabnormal;

import static org.junit.Assert.assertEquals;

import com.cylatec.data.DaX.TaskServer;
import com.mongodb.client.MongoCollection;

import java.util.ArrayList;
import java.util.Arrays;

import org.bson.Document;
import org.junit.Test;

/**
 * Q表-检查异常数据: 婚姻范围(类路径数据)、实体抓取错误(多条删除)、时间格式、有无诊断、地址不检查
 */
public class CheckAbnormalTest {

	@Test
	public void checksByTableType() throws Exception {
		MongoCollection<Document> table = TaskServer.mongo().getCollection("h10_check_abnormal");
		// Rows 3 and 4 are identical 实体抓取错误 records for R1. Rows 5 and 6 differ in timestamp
		// precision, and row 7 has an unexpected 有无诊断 value.
		table.insertMany(Arrays.asList(Document.parse("{序号:1, Q表类型:'QDO婚姻状况', 婚姻状况:'已婚'}"),
				Document.parse("{序号:2, Q表类型:'QDO婚姻状况', 婚姻状况:'结婚了'}"),
				Document.parse("{序号:3, Q表类型:'QDR用药', RID:'R1', 'QC单行审结果（用药名称）':'实体抓取错误'}"),
				Document.parse("{序号:4, Q表类型:'QDR用药', RID:'R1', 'QC单行审结果（用药名称）':'实体抓取错误'}"),
				Document.parse("{序号:5, Q表类型:'QDI诊断', 'QC单行审结果（诊断时间）':'2020-01-01'}"),
				Document.parse("{序号:6, Q表类型:'QDI诊断', 'QC单行审结果（诊断时间）':'2020-01-01 08:00:00', 'QC单行审结果（有无诊断）':'有'}"),
				Document.parse("{序号:7, Q表类型:'QDI诊断', 'QC单行审结果（有无诊断）':'可能'}"),
				Document.parse("{序号:8, Q表类型:'QDO地址', 地址值:'湖南省'}")));

		TaskServer.runTask("{\"taskname\":\"h10检查异常数据\",\"datasources\":{\"reader\":{\"source_type\":\"mongodb\",\"db_conf\":\"local\","
				+ "\"tablename\":\"h10_check_abnormal\",\"prehandlers\":[\"Q表-检查异常数据\"]},\"writter\":{\"source_type\":\"empty\"}}}");

		ArrayList<String> abnormal = new ArrayList<String>();
		for (Document doc : table.find().sort(new Document("序号", 1))) {
			abnormal.add(doc.get("序号") + ":" + doc.get("数据异常"));
		}
		// 序号 3 is gone: one of the duplicate 实体抓取错误 rows was deleted and the other flagged 1. A
		// bare date is 1, while a full timestamp with 有 is 0. 可能 is 1. The 地址 row is untouched, so
		// it is null.
		assertEquals("[1:0, 2:1, 4:1, 5:1, 6:0, 7:1, 8:null]", abnormal.toString());
	}
}
