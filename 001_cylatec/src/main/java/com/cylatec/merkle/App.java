/*
 * Batch job that computes a Merkle tree for each msdata1 document lacking a "markletree" field and
 * stores it back with $set. A document that fails is recorded with its recordid, mds_version and
 * stack trace. All failures are written together to a JSON file named after the current time in
 * milliseconds. An argument "d" switches to the debug host and processes a single document.
 */
package com.cylatec.merkle;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.cylatec.data.DaX.MongodbClient;
import com.cylatec.data.DaX.utils.script.JSScriptEngine;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Iterator;

import org.apache.commons.io.FileUtils;
import org.bson.Document;

public class App {
	public static void main(String[] args) throws IOException {
		boolean debug = false;
		if (args.length > 0) {
			// Any argument equal to "d" turns debug on; all other arguments are ignored.
			for (String string : args) {
				if (string.equals("d")) {
					debug = true;
				}
			}
		}
		int index = 0;
		JSONArray array = new JSONArray();
		
		MongodbClient client = null;
		if(debug) {
			client = new MongodbClient("SDS", "example_user", "", "PASSWORD_PLACEHOLDER", "203.0.113.10:3717");
		}else {
			client = new MongodbClient("SDS", "example_user", "", "PASSWORD_PLACEHOLDER", "mongodb.example:3717");
		}
		MongoCollection<Document> cllection = client.getCollection("msdata1");
		
		// Filtering on the missing field lets a rerun skip documents already updated, since each
		// success sets that field.
		FindIterable<Document> dFindIterable = cllection.find(new Document("markletree", new Document("$exists", false)));
		if (debug) {
			dFindIterable.limit(1);
		}
		Iterator<Document> iterator = dFindIterable.iterator();
		while(iterator.hasNext()) {
			Document document = iterator.next();
			try {
				JSONObject markletree = new MerkleRecord(document).getMerkleTree();
				Document mDocument = Document.parse(markletree.toJSONString());
				cllection.updateOne(new Document("_id", document.get("_id")), new Document("$set", new Document("markletree", mDocument)));
				// The printed counter counts successes only.
				System.out.println(index++);
			} catch (Exception e) {
				// Catching per document keeps the loop going, so one bad record does not stop the
				// batch.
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
				array.add(object);
			}
		}
		client.closeClient();
		// The error file is written only when at least one document failed.
		if (array.size() > 0) {
			FileUtils.writeStringToFile(new File("./" + new Date().getTime() + ".json"), JSScriptEngine.getInstance().fromatJSON(array));
		}
	}
}
