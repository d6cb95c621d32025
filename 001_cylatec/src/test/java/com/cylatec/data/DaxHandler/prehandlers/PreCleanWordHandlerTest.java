/*
 * Seeds a word collection with one word carrying a repeated nature and one word split across two
 * documents. It runs 清理词典 once, triggered by a one-document debug reader, and checks both the
 * source collection and the new collection. The query readers name the collection the words are
 * read from and the one they are written to. The main writter is empty, and the cleaned words are
 * expected in h4_newWords.
 */
package com.cylatec.data.DaxHandler.prehandlers;

import static org.junit.Assert.assertEquals;

import com.cylatec.data.DaX.TaskServer;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Sorts;

import java.util.ArrayList;
import java.util.Arrays;

import org.bson.Document;
import org.junit.Test;

/**
 * 清理词典: 去掉词内重复词性, 合并重复的词, 全部写入新词表
 */
public class PreCleanWordHandlerTest {

	@Test
	public void cleansNaturesAndMergesRepeatedWordsIntoTheNewTable() throws Exception {
		MongoDatabase db = TaskServer.mongo();
		db.getCollection("h4_words").insertMany(Arrays.asList(Document.parse("{word:'高血压', nature1:'疾病', nature2:'疾病'}"),
				Document.parse("{word:'头痛', nature1:'症状'}"), Document.parse("{word:'头痛', nature1:'部位', nature2:'症状'}")));

		TaskServer.runTask("{\"taskname\":\"h4清理词典\",\"datasources\":{\"reader\":{\"source_type\":\"debug\",\"debug_doc\":{\"开始\":1},"
				+ "\"prehandlers\":[\"清理词典\"]},\"query_readers\":{"
				+ "\"reader\":{\"source_type\":\"mongodb\",\"db_conf\":\"local\",\"tablename\":\"h4_words\"},"
				+ "\"writter\":{\"source_type\":\"mongodb\",\"db_conf\":\"local\",\"tablename\":\"h4_newWords\"}},"
				+ "\"writter\":{\"source_type\":\"empty\"}}}");

		// 高血压 is expected in the source collection with its duplicate 疾病 dropped, so the source
		// entry is rewritten as well.
		assertEquals("[高血压 [疾病]]", words(db.getCollection("h4_words").find(new Document("word", "高血压"))));
		// The two 头痛 documents merge into one, with natures in the order first seen: 症状 from the
		// first document, then 部位.
		assertEquals("[头痛 [症状, 部位], 高血压 [疾病]]", words(db.getCollection("h4_newWords").find().sort(Sorts.ascending("word"))));
	}

	/** 每个词为 "词 [词性...]", 词性取natures或nature1..n */
	private static String words(Iterable<Document> docs) {
		// Reads either a natures field or nature1..n, whichever a document holds, so one formatter
		// serves both collections. The numbered scan stops at the first missing index.
		ArrayList<String> list = new ArrayList<String>();
		for (Document doc : docs) {
			Object natures = doc.get("natures");
			if (natures == null) {
				ArrayList<Object> ns = new ArrayList<Object>();
				for (int i = 1; doc.containsKey("nature" + i); i++) {
					ns.add(doc.get("nature" + i));
				}
				natures = ns;
			}
			list.add(doc.getString("word") + " " + natures);
		}
		return list.toString();
	}
}
