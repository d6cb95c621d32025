/*
 * Inserts records whose msdata holds positioned words and entity lists, then runs the 生成默克尔树
 * no-data module for R1. It checks the tree stored under markletree: text hash, paragraph title,
 * sentence spans, entity leaf, per-type hash and root hash. The test also calls NDMerkleTask
 * directly to read its error lines. A second test runs App.main against the local data source
 * selected through mongo.ds.
 */
package com.cylatec.merkle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.TaskServer;
import com.mongodb.MongoClient;
import com.mongodb.client.MongoCollection;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.bson.Document;
import org.junit.Test;

/**
 * 生成默克尔树: 病历按段落标题分段、按句号分句, 实体挂在它所在的句子下, 树存回病历的markletree
 */
public class NDMerkleTaskTest {

	/**
	 * 开始位置 is stored as a string, not a number.
	 */
	private static Document word(String word, String nature, int start) {
		return new Document("word", word).append("nature", nature).append("开始位置", String.valueOf(start));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void merkleTreeIsStoredInTheRecord() throws Exception {
		MongoCollection<Document> records = TaskServer.mongo().getCollection("h11_msdata");
		// R1's text is 主诉 at 0, 头痛三天。 at 2 and 无发热。 at 7. The entity 发热 at position 8 falls inside
		// the second sentence. R2 holds only a paragraph title.
		records.insertMany(Arrays.asList(new Document("recordid", "R1").append("msdata", new Document("原文位置",
				Arrays.asList(word("主诉", "段落标题", 0), word("头痛三天。", "n", 2), word("无发热。", "n", 7)))
				.append("症状", Arrays.asList(new Document("症状", "发热").append("症状开始位置", "8")))),
				new Document("recordid", "R2").append("msdata", new Document("原文位置", Arrays.asList(word("现病史", "段落标题", 0))))));
		TaskServer.runTask("""
				{"taskname": "h11生成默克尔树", "datasources": {"reader": {"source_type": "no_data_module", "module_name": "生成默克尔树"}},
				"host": "127.0.0.1:27017", "db": "dax", "tableName": "h11_msdata", "query": {"recordid": "R1"}}
				""");
		Document tree = records.find(new Document("recordid", "R1")).first().get("markletree", Document.class);
		// The whole-record text hash is the MD5 of all words concatenated in order.
		assertEquals(DigestUtils.md5Hex("主诉头痛三天。无发热。"), tree.getString("textHashCode"));
		Document paragraph = ((List<Document>) tree.get("children")).get(0);
		assertEquals("主诉", paragraph.getString("title"));
		List<Document> sentences = (List<Document>) paragraph.get("children");
		// The first sentence starts at 0, so it includes the title; it ends at 7 where 无发热。
		// begins, which ends at 11.
		assertEquals("[0-7, 7-11]", Arrays.asList(sentences.get(0).get("start") + "-" + sentences.get(0).get("end"),
				sentences.get(1).get("start") + "-" + sentences.get(1).get("end")).toString());
		assertEquals(DigestUtils.md5Hex("无发热。"), sentences.get(1).getString("textHashCode"));
		Document leaf = ((List<Document>) sentences.get(1).get("children")).get(0);
		// A leaf records the entity type, its start position 8, its index 0 within the sentence,
		// and the MD5 of the entity text.
		assertEquals("症状|8|0|" + DigestUtils.md5Hex("发热"), leaf.getString("type") + "|" + leaf.get("position") + "|" + leaf.get("index") + "|" + leaf.getString("hashCode"));
		// The 症状 entry on the tree is MD5 of the containing sentence's hashCode followed by the
		// paragraph's hashCode.
		assertEquals(DigestUtils.md5Hex(sentences.get(1).getString("hashCode") + paragraph.getString("hashCode")), tree.getString("症状"));
		// 节点的哈希以病历的recordid开头, 内容相同的病历根哈希不同
		assertEquals(DigestUtils.md5Hex("R1" + paragraph.getString("hashCode")), tree.getString("hashCode"));
		// A record with only a title produces no markletree at all.
		assertNull(records.find(new Document("recordid", "R2")).first().get("markletree"));
		// 生成不了树的病历记到任务的错误输出
		records.insertOne(new Document("recordid", "R3"));
		// Calling the task directly keeps the instance, so its error lines can be inspected
		// afterwards.
		NDMerkleTask task = new NDMerkleTask();
		task.doDBTask(JSONObject.parseObject("{\"host\": \"127.0.0.1:27017\", \"db\": \"dax\", \"tableName\": \"h11_msdata\", \"query\": {\"recordid\": \"R3\"}}"));
		// Each error line is a JSON object carrying the recordid that failed.
		assertEquals("R3", JSONObject.parseObject(task.getDBTaskErrorLines().get(0)).getString("recordid"));
	}

	@Test
	public void appWithMongoDsRunsOnTheLocalDataSource() throws Exception {
		TaskServer.mongo();
		MongoClient client = new MongoClient("127.0.0.1", 27017);
		try {
			// App固定用库SDS的表msdata1, -Dmongo.ds=local 让它连ds.json的local数据源
			MongoCollection<Document> records = client.getDatabase("SDS").getCollection("msdata1");
			records.insertMany(Arrays.asList(new Document("recordid", "R1").append("msdata", new Document("原文位置",
					Arrays.asList(word("主诉", "段落标题", 0), word("头痛三天。", "n", 2)))),
					new Document("recordid", "R2").append("msdata", new Document("原文位置", Arrays.asList(word("主诉", "段落标题", 0), word("无发热。", "n", 2))))));
			// The property must be set before main runs, because MongodbClient reads it when
			// constructed.
			System.setProperty("mongo.ds", "local");
			try {
				App.main(new String[0]);
			} finally {
				// Clearing it keeps later code in the same JVM on the hosts it was given.
				System.clearProperty("mongo.ds");
			}
			assertEquals(DigestUtils.md5Hex("主诉头痛三天。"), records.find().first().get("markletree", Document.class).getString("textHashCode"));
			// 不带参数时处理全部没有树的病历
			assertEquals(2, records.countDocuments(new Document("markletree", new Document("$exists", true))));
		} finally {
			client.close();
		}
	}
}
