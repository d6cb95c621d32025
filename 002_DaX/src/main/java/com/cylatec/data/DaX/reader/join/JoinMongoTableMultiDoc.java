/*
 * Joins each incoming document with the matching rows of another MongoDB collection, producing one
 * output document per match. setParams must run first: it reads the join path, the "on" field, the
 * target table, and the optional query, projection, limit and flags. onNewDocToJoin opens a cursor
 * for a new source document and returns its first joined result, and nextDocument then yields the
 * rest. The source document and cursor are kept in fields between calls, so an instance works
 * through one source document at a time.
 */
package com.cylatec.data.DaX.reader.join;

import com.alibaba.fastjson.JSONObject;
import com.mongodb.client.MongoCursor;
import com.cylatec.data.DaX.dispatch.DataDispatcher;
import com.cylatec.data.DaX.path.JsonPath;
import com.cylatec.data.DaX.path.JsonPathParser;
import com.cylatec.data.DaX.reader.DSMongoReader;

import java.math.BigDecimal;
import java.util.Set;

import org.bson.BsonDocument;
import org.bson.BsonDouble;
import org.bson.BsonInt32;
import org.bson.BsonInt64;
import org.bson.BsonString;
import org.bson.BsonValue;
import org.bson.Document;

public class JoinMongoTableMultiDoc {
	
	private JsonPath joinPath;
	
	private String on;
	
	private String joinTable;
	
	private BsonDocument project = null;
	private boolean isSqlJoin = false;
	
	private JSONObject params = null;
	
	private DSMongoReader reader;
	
	private JSONObject object2Join = null;
	
	private MongoCursor<Document> docs = null;
	
	/**
	 * The base filter is cloned for each lookup, so the "on" condition added for one document does
	 * not carry into the next.
	 */
	private BsonDocument query = new BsonDocument();
	
	private boolean joinDataRequired = false;
	
	/**
	 * -1 means the number of matched rows is not limited.
	 */
	private int limit = -1;

	public JoinMongoTableMultiDoc(DSMongoReader reader) {
		this.reader = reader;

	}	
	
	/**
	 * join, on and join_table are required, and a missing one throws. project and query are turned
	 * into BSON by parsing their JSON text.
	 */
	public void setParams(JSONObject params) throws Exception {
		
		this.params = params;
		
		if(!params.containsKey("join")) {
			throw new RuntimeException("必须至少提供参数join, 即要join数据的path!");
		}
		
		joinPath = JsonPathParser.parse(params.getString("join"));
		
		if(!params.containsKey("on")) {
			throw new RuntimeException("必须至少提供参数on!");
		}
		
		on = params.getString("on");
		
		if(!params.containsKey("join_table")) {
			throw new RuntimeException("必须至少提供参数join_table!");
		}
		
		joinTable = params.getString("join_table");
		
		if(params.containsKey("project")) {
			project = BsonDocument.parse(params.getJSONObject("project").toJSONString());
		}		
		
		if(params.containsKey("is_sql_join")) {
			isSqlJoin = params.getBooleanValue("is_sql_join");
		}
		
		if(params.containsKey("query")) {
			query = BsonDocument.parse(params.getJSONObject("query").toJSONString());
		}
		
		if(params.containsKey("limit")) {
			limit = params.getIntValue("limit");
		}
		
		if(params.containsKey("join_data_required")) {
			joinDataRequired = params.getBooleanValue("join_data_required");
		}
		

	}
	
	public JSONObject onNewDocToJoin(JSONObject object) {
		
		//新的document
		object2Join = object;
		
		//真正去连接数据库的reader
		DSMongoReader joindReader = reader.getOrCreateJoinTableReader(joinTable,params.getJSONObject("reader"));
		
		//新的document中，取得跟另一个表join的字段的真实值
		Object joinDataValue = DataDispatcher.getDataFromPaths(joinPath.getSections(),object);
		
		// docs is cleared first, so the pass-through path below handles a value that cannot be
		// converted or has no matches.
		docs = null;
		
		if(joinDataValue != null) {
			
			//将这个值转换成对应的Bson类型
			BsonValue bsonValue = null;
			// Only String, Integer, Long, a {"$numberLong": ...} object and Double, Float or
			// BigDecimal are converted to BSON. Any other value leaves bsonValue null and is
			// treated as no match.
			if(joinDataValue instanceof String) {
				bsonValue = new BsonString(joinDataValue.toString());
			}
			else if(joinDataValue instanceof Integer) {
				bsonValue = new BsonInt32((Integer) joinDataValue);
			}
			else if(joinDataValue instanceof Long) {
				bsonValue = new BsonInt64((Long) joinDataValue);
			}
			else if(joinDataValue instanceof JSONObject && ((JSONObject) joinDataValue).containsKey("$numberLong")) {
				//mongodb的长整数读出来是{"$numberLong": "..."}
				bsonValue = new BsonInt64(((JSONObject) joinDataValue).getLongValue("$numberLong"));
			}
			else if(joinDataValue instanceof Double || joinDataValue instanceof Float || joinDataValue instanceof BigDecimal) {
				bsonValue = new BsonDouble(((Number) joinDataValue).doubleValue());
			}
			if(bsonValue != null) {
				
				
				// The four branches differ only in whether project and limit are applied to a find
				// on the query plus {on: value}.
				if(limit == -1) {
					if(project != null) {
						docs = joindReader.getDbConnection().getDbCollection().find(query.clone().append(on,bsonValue)).projection(project).iterator();
					}
					else {
						docs = joindReader.getDbConnection().getDbCollection().find(query.clone().append(on,bsonValue)).iterator();
					}
				}else {
					if(project != null) {
						docs = joindReader.getDbConnection().getDbCollection().find(query.clone().append(on,bsonValue)).projection(project).limit(limit).iterator();
					}
					else {
						docs = joindReader.getDbConnection().getDbCollection().find(query.clone().append(on,bsonValue)).limit(limit).iterator();
					}
				}
				// An empty result counts as no match instead of being kept as an open cursor.
				if(!docs.hasNext()) {
					docs = null;
				}
				
			}
			
		}
		
		// With no match, the source document passes through unchanged, unless join_data_required
		// is set, in which case returning null drops it.
		if(docs == null) {
			object2Join = null;
			if(joinDataRequired) {
				return null;
			}
			return object;
		}
		else {
			return nextDocument();
		}
	   
		
	}
	
	
	public JSONObject nextDocument() {
		
		if(docs == null) {
			return null;
		}
		
		
		if(docs.hasNext()) {
			
			Document doc = docs.next();
			// Each output is a clone of the source document, so several matches give separate
			// documents.
			JSONObject objectLine = object2Join.clone();
			if(doc!=null) {
				
				//如果含有_id字段，将其改成string类型
			    if(doc.containsKey("_id")) {
			    	// _id is replaced by its string form before merging.
			    	doc.put("_id", doc.get("_id").toString());
				}
			    
			    
			    // A SQL-style join copies the matched fields onto the top level of the clone,
			    // overwriting source fields with the same name. Otherwise the whole match is
			    // nested under "join_doc".
			    if(isSqlJoin) {
			    	
			    	//把_id换个名字，避免覆盖原doc中的字段
			    	if(doc.containsKey("_id")) {
			    		
			    		// _id moves to the first key from join_id0 to join_id99 that the matched
			    		// doc does not already have. For example, if the match already holds
			    		// join_id0, it goes to join_id1. If all 100 keys are taken, _id is removed
			    		// without being copied.
			    		for(int i = 0; i<100;i++) {
				    		if(!doc.containsKey("join_id"+i)) {
				    			doc.put("join_id"+i, doc.get("_id"));
				    			break;
				    		}
				    	}
			    		doc.remove("_id");
			    		
			    	}
			    	
			    	//把doc中的key-value加到原document上
			    	Set<String> keys = doc.keySet();
					for(String key : keys) {
						objectLine.put(key,doc.get(key));
					}
					
			    }
			    else {
			    	objectLine.put("join_doc", JSONObject.parse(doc.toJson()));
			    }
				
			}
			
			// The cursor is closed as soon as the last match is taken, so the next call returns
			// null through the docs == null check.
			if(!docs.hasNext()) {
				docs.close();
				docs = null;
			}
			
			return objectLine;
			
		}
		else {
			docs.close();
		}
		
		return null;
		
	    
	}


}
