/*
 * Seeds two collections in database h10_calc and runs the Q表-计算最终值 prehandler over each through an
 * empty writer. It then reads the documents back, so the handler must update the source collection
 * itself. The drug table is processed one document at a time. The birth-year table is grouped by
 * RID first.
 */
package com.cylatec.data.DaxHandler.qdc.calcufinal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.cylatec.data.DaX.TaskServer;
import com.mongodb.MongoClient;
import com.mongodb.client.MongoDatabase;

import java.util.Arrays;

import org.bson.Document;
import org.junit.Test;

/**
 * Q表-计算最终值: 单条(用药, 按字段取单行审结果或原值)和按RID分组多条(出生年, 审结果为年龄时按记录时间戳推算)
 */
public class CalcuFinalTest {

	/**
	 * The first %s is the table name. The second is extra reader JSON appended after it and must
	 * start with a comma, or be empty.
	 */
	static final String TASK = """
			{"taskname": "Q表-计算最终值", "datasources": {
				"reader": {"source_type": "mongodb", "host": "127.0.0.1:27017", "dbname": "h10_calc", "tablename": "%s"%s, "prehandlers": ["Q表-计算最终值"]},
				"writter": {"source_type": "empty"}}}
			""";

	@Test
	public void finalValuesOfDrugAndBirthYear() throws Exception {
		TaskServer.start();
		try (MongoClient client = new MongoClient("127.0.0.1", 27017)) {
			MongoDatabase q = client.getDatabase("h10_calc");
			// 用药名称 takes its review result 阿司匹林. 用药剂量's review result Y keeps the raw 1片. Empty
			// 用药方式 ends up null. notCalculate is reset to false.
			q.getCollection("QDR用药").insertOne(Document.parse("{RID:'R1', Q表类型:'QDR用药', 用药名称:'阿斯匹林', 用药剂量:'1片', 用药方式:'',"
					+ " 'QC单行审结果（用药名称）':'阿司匹林', 'QC单行审结果（用药剂量）':'Y', notCalculate:true}"));
			q.getCollection("QDO出生年").insertMany(Arrays.asList(Document.parse("{RID:'R1', Q表类型:'QDO出生年', 时间类型:'出生年', 出生年:'1980'}"),
					Document.parse("{RID:'R1', Q表类型:'QDO出生年', 时间类型:'年龄', QC单行审结果:'40', 记录时间戳:'2021-06-01 08:00:00'}"),
					Document.parse("{RID:'R2', Q表类型:'QDO出生年', 时间类型:'出生年', 出生年:'1975'}")));

			TaskServer.runTask(TASK.formatted("QDR用药", ""));
			// $group folds every document of one RID into docs, so R1's 出生年 and 年龄 records reach
			// the handler together.
			TaskServer.runTask(TASK.formatted("QDO出生年", ", \"aggregate\": [{\"$group\": {\"_id\": \"$RID\", \"RID\": {\"$first\": \"$RID\"},"
					+ " \"Q表类型\": {\"$first\": \"$Q表类型\"}, \"docs\": {\"$push\": \"$$ROOT\"}}}]"));

			Document drug = q.getCollection("QDR用药").find().first();
			assertEquals("阿司匹林 1片 null Q0 false", drug.get("最终-用药名称") + " " + drug.get("最终-用药剂量") + " " + drug.get("最终-用药方式")
					+ " " + drug.get("QCCode") + " " + drug.get("notCalculate"));
			assertNotNull(drug.get("updateTime"));
			StringBuilder years = new StringBuilder();
			for (Document doc : q.getCollection("QDO出生年").find()) {
				years.append(doc.get("RID")).append(doc.get("最终-出生年")).append(doc.get("QCCode")).append(' ');
			}
			// For R1, age 40 at 2021-06-01 gives 2021 - 40 = 1981, which overrides the recorded
			// 1980 and is written to both R1 documents. R2 keeps 1975 with no QCCode.
			assertEquals("R11981Q0 R11981Q0 R21975null ", years.toString());
		}
	}
}
