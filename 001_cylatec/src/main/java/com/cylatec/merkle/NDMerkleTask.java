/*
 * Configurable counterpart of the batch job. It takes the database, user, password, host and
 * collection from config, applies an optional query, and stores each record's Merkle tree under
 * "markletree". Documents that fail are added to the inherited errorLines, one JSON string each,
 * holding recordid, mds_version and the stack trace.
 */
package com.cylatec.merkle;

import com.alibaba.fastjson.JSONObject;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.cylatec.data.DaX.MongodbClient;
import com.cylatec.data.DaX.itrans.INoDataModule;

import java.util.Iterator;

import org.bson.Document;

public class NDMerkleTask extends INoDataModule {

	protected void doNoDataTask(JSONObject config) throws Exception {
		MongodbClient client = new MongodbClient(config.getString("db"), config.getString("user"), "", config.getString("password"), config.getString("host"));
		MongoCollection<Document> cllection = client.getCollection(config.getString("tableName"));
		// Without a query the filter is empty and matches every document. Documents that already
		// have a markletree are recomputed and overwritten.
		JSONObject query = config.getJSONObject("query");
		Document filter = new Document();
		if(query != null){
			filter = Document.parse(query.toJSONString());
		}
		int index = 0;
		FindIterable<Document> dFindIterable = cllection.find(filter);
		Iterator<Document> iterator = dFindIterable.iterator();
		while(iterator.hasNext()) {
			Document document = iterator.next();
			try {
				JSONObject markletree = new MerkleRecord(document).getMerkleTree();
				Document mDocument = Document.parse(markletree.toJSONString());
				// $set replaces the whole markletree field, not individual subfields.
				cllection.updateOne(new Document("_id", document.get("_id")), new Document("$set", new Document("markletree", mDocument)));
				System.out.println(index++);
			} catch (Exception e) {
				Object recordid = document.get("recordid");
				Object mds_version = document.get("mds_version");
				StringBuffer sBuffer = new StringBuffer();
				StackTraceElement stackTrace[] = e.getStackTrace();
				sBuffer.append(e.toString()).append("\n");
				for (int i = 0; i < stackTrace.length; i++) { 
					sBuffer.append(stackTrace[i].toString()).append("\n");
				}
				JSONObject object = new JSONObject();
				object.put("recordid", recordid);
				object.put("mds_version", mds_version);
				object.put("error", sBuffer.toString());
				errorLines.add(object.toJSONString());
			}
		}
	}
}
