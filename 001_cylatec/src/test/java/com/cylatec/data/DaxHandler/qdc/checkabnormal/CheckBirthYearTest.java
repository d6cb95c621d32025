/*
 * Runs 检查异常数据 over three QDO出生年 documents and reads 数据异常 back in 序号 order to check how numeric and
 * non-numeric years are judged.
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
 * Q表-检查异常数据(QDO出生年): 数字出生年不大于0为异常
 */
public class CheckBirthYearTest {

	@Test
	public void marksNumbersNotAboveZeroAbnormal() throws Exception {
		MongoCollection<Document> table = TaskServer.mongo().getCollection("h4_qdo_birthyear");
		// 1980 gives 0. -1.5 is not above zero, so it gives 1. The string 1975年 is not a number,
		// so this rule leaves it at 0.
		table.insertMany(Arrays.asList(Document.parse("{序号:1, Q表类型:'QDO出生年', 出生年:1980}"),
				Document.parse("{序号:2, Q表类型:'QDO出生年', 出生年:-1.5}"), Document.parse("{序号:3, Q表类型:'QDO出生年', 出生年:'1975年'}")));

		TaskServer.runTask("{\"taskname\":\"h4检查异常数据出生年\",\"datasources\":{\"reader\":{\"source_type\":\"mongodb\",\"db_conf\":\"local\","
				+ "\"tablename\":\"h4_qdo_birthyear\",\"prehandlers\":[\"Q表-检查异常数据\"]},\"writter\":{\"source_type\":\"empty\"}}}");

		ArrayList<Object> abnormal = new ArrayList<Object>();
		for (Document doc : table.find().sort(new Document("序号", 1))) {
			abnormal.add(doc.get("数据异常"));
		}
		assertEquals("[0, 1, 0]", abnormal.toString());
	}
}
