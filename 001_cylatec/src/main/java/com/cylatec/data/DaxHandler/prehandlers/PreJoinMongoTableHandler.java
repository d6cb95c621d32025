/*
 * For each record, finds one matching document in another MongoDB collection and attaches it to
 * the record. setParams requires the path of the join value, the field to match it against ("on")
 * and the join collection. Optionally it also takes a projection, a base query and SQL-style
 * merging. preprocess filters on a copy of the base query plus on = value, takes the first hit and
 * turns its _id into a string. It then either merges the document's fields into the record or
 * stores the whole document as "join_doc".
 */
package com.cylatec.data.DaxHandler.prehandlers;

import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.dispatch.DataDispatcher;
import com.cylatec.data.DaX.path.JsonPath;
import com.cylatec.data.DaX.path.JsonPathParser;
import com.cylatec.data.DaX.preprocess.AbsPreprocessHandler;
import com.cylatec.data.DaX.reader.DSMongoReader;

import java.util.Set;

import org.bson.BsonDocument;
import org.bson.BsonDouble;
import org.bson.BsonInt32;
import org.bson.BsonString;
import org.bson.BsonValue;
import org.bson.Document;

public class PreJoinMongoTableHandler extends AbsPreprocessHandler {
	
	private JsonPath joinPath;
	private String on, joinTable;
	private BsonDocument project = null;
	private boolean isSqlJoin = false;
	private JSONObject params = null;
	/**
	 * Base filter, empty unless "query" is given. It is cloned for each record so the appended
	 * "on" condition does not pile up.
	 */
	private BsonDocument query = new BsonDocument();
	
	public PreJoinMongoTableHandler(){
		
	}
	
	@Override
	public void setParams(JSONObject params) throws Exception {
		this.params = params;
		
		if(!params.containsKey("join")){
			throw new RuntimeException("必须至少提供参数join, 即要join数据的path!");
		}
		
		this.joinPath = JsonPathParser.parse(params.getString("join"));
		
		if(!params.containsKey("on")){
			throw new RuntimeException("必须至少提供参数on!");
		}
		
		this.on = params.getString("on");
		
		if(!params.containsKey("join_table")){
			throw new RuntimeException("必须至少提供参数join_table!");
		}
		
		this.joinTable = params.getString("join_table");
		
		if(params.containsKey("project")){
			this.project = BsonDocument.parse(params.getJSONObject("project").toJSONString());
		}
		
		if(params.containsKey("is_sql_join")){
			this.isSqlJoin = params.getBooleanValue("is_sql_join");
		}
		
		if(params.containsKey("query")){
			this.query = BsonDocument.parse(params.getJSONObject("query").toJSONString());
		}
		
	}

	@Override
	public JSONObject preprocess(JSONObject object) {
		
		DSMongoReader reader = (DSMongoReader) getReader();
		// The join collection's reader comes from the main reader, using the optional "reader"
		// config. This runs for every record, even when no join follows.
		DSMongoReader joindReader = reader.getOrCreateJoinTableReader(this.joinTable, params.getJSONObject("reader"));
		
		Object joinDataValue = DataDispatcher.getDataFromPaths(joinPath.getSections(), object);
		if(joinDataValue != null){
			Object bsonValue = null;
			// Only String, Integer, Double and Float values become BSON. Any other type, such as
			// Long, leaves the record unchanged.
			if(joinDataValue instanceof String){
				bsonValue = new BsonString(joinDataValue.toString());
			}else if(joinDataValue instanceof Integer){
				bsonValue = new BsonInt32((int)joinDataValue);
			}else if(joinDataValue instanceof Double || joinDataValue instanceof Float){
				bsonValue = new BsonDouble(((Number)joinDataValue).doubleValue());
			}
			
			if(bsonValue != null){
				Document doc = null;
				if(project != null){
					doc = joindReader.getDbConnection().getDbCollection().find(query.clone().append(on, (BsonValue)bsonValue))
							.limit(1)
							.projection(project)
							.first();
				}
				else{
					doc = joindReader.getDbConnection().getDbCollection().find(query.clone().append(on, (BsonValue)bsonValue))
						.limit(1)
						.first();
				}
				
				if(doc != null){
					if(doc.containsKey("_id")){
						doc.put("_id", doc.get("_id").toString());
					}
					if(isSqlJoin){
						if(doc.containsKey("_id")){
							// Chained joins keep every _id: the first join uses join_id0, and a
							// second handler sees join_id0 already in the record and uses
							// join_id1, up to join_id99. When all hundred are taken, the _id is
							// simply dropped.
							for(int i = 0 ; i < 100 ; i ++){
								if(!object.containsKey("join_id" + i)){
									doc.put("join_id" + i, doc.get("_id"));
									break;
								}
							}
							doc.remove("_id");
						}
						
						Set<String> keys = doc.keySet();
						// Joined fields overwrite any record fields with the same name.
						for(String key : keys){
							object.put(key, doc.get(key));
						}
					}else{
						// The document passes through its JSON text so that the record receives a
						// fastjson value; _id is already a string at this point.
						object.put("join_doc", JSONObject.parse(doc.toJson()));
					}
				}
			}
		}
		
		return object;
	}

	@Override
	public void initialize() {
	}

}
