/*
 * Attaches the full MongoDB document behind a record. The id is taken from the first present field
 * among doc_id, recordid, RID, _id and __id. The query reader's collection is then searched by
 * _id, and the document found is stored as field-ordered JSON under 'fetch_doc'. Records without
 * any id pass through untouched.
 */
package com.cylatec.data.DaxHandler.prehandlers;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.cylatec.data.DaX.preprocess.AbsPreprocessHandler;
import com.cylatec.data.DaX.reader.DSMongoReader;

import org.bson.BsonDocument;
import org.bson.Document;
import org.bson.conversions.Bson;

public class PreFetchMongoDocHandler extends AbsPreprocessHandler {

	@Override
	public void initialize() {
	}

	@Override
	public JSONObject preprocess(JSONObject object) {
		DSMongoReader reader = (DSMongoReader) getQueryReader();
		Object rid = object.get("doc_id");
		if(rid==null) {
			rid = object.get("recordid");
		}
		if(rid==null) {
			rid = object.get("RID");
		}
		if(rid==null) {
			rid = object.get("_id");
		}
		if(rid==null) {
			rid = object.get("__id");
		}
		// An id held as an object with a recordid field is replaced by that inner value.
		if(rid instanceof JSONObject && ((JSONObject) rid).get("recordid")!=null) {
			try {
				rid = ((JSONObject) rid).get("recordid");
			} catch (Exception e) {
			}
		}
		if(rid!=null) {
			if(reader==null) {
				throw new RuntimeException("如果要加载mongodb文档，必须配置query_reader!");
			}
			Bson query;
			if(rid instanceof String) {
				query = new Document("_id", rid);
			} else {
				// A non-string id is placed into JSON text and parsed, so a number or an
				// extended-JSON object such as one with $oid becomes the matching BSON value.
				query = BsonDocument.parse("{_id:"+rid+"}");
			}
			Document document = reader.getDbConnection().getDbCollection().find(query).limit(1).first();
			if(document!=null) {
				object.put("fetch_doc", JSONObject.parse(document.toJson(),Feature.OrderedField));
			}
		}
		return object;
	}

}
