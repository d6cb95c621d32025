/*
 * Writes JSON fragments into one MongoDB collection, with the server, database, table and
 * behaviour read from a config object. Each writeAtomData call turns the keys table into a query,
 * chooses $set or $push from the router's target path, and then updates, upserts or inserts
 * according to the configured write mode. A router can make string keys match case-insensitively
 * as exact regexes and can add an extra condition that is ANDed into the query. An ascending index
 * per key field is requested once, on the first keyed write. The completion hooks do nothing, and
 * close releases the connection.
 */
package com.cylatec.data.DaX.writter;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.mongodb.MongoSocketReadTimeoutException;
import com.mongodb.client.model.IndexOptions;
import com.cylatec.data.DaX.DBConfig;
import com.cylatec.data.DaX.ds.mongo.MDBConnection;
import com.cylatec.data.DaX.path.JsonDocUtil;
import com.cylatec.data.DaX.path.Router;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonInt32;
import org.bson.BsonString;
import org.bson.Document;

public class DSMongoWritter implements DSWritter {
	private static Logger logger = Logger.getLogger(DSMongoWritter.class.getSimpleName());
	private MDBConnection dbConnection;
	/**
	 * These modes are selected by the "write_mode" config string; a missing or unrecognised value
	 * keeps update_one.
	 */
	private final int WRITE_MODE_UPDATE_ONE = 0;
	private final int WRITE_MODE_UPSERT_ONE = 1;
	private final int WRITE_MODE_UPDATE_ALL = 2;
	private final int WRITE_MODE_UPSERT_ALL = 3;
	private final int WRITE_MODE_INSERT_NEW = 4;
	private final int WRITE_MODE_UPSERT_NEW = 5;
	private final int WRITE_MODE_COMPLEX_HANDLE = 6;
	private int writeMode = WRITE_MODE_UPDATE_ONE;
	/**
	 * These are used in place of a null router or null keys in writeAtomData.
	 */
	private final static Router defaultToPathRouter = new Router();
	private final static Hashtable<String, Object> defaultKeys = new Hashtable<String, Object>();
	private boolean buffer = false;
	private boolean indexCreated = false;
	private boolean dropFirst = false;
	
	/**
	 * The table and database names both pass through placeholder replacement against this config.
	 * "db_conf" selects a shared entry from DBConfig in place of inline connection data, and
	 * throws if no such entry exists. Only host, dbname, username and password come from that
	 * entry; "buffer", "drop_first" and "write_mode" are always read from this config.
	 */
	public DSMongoWritter(JSONObject config) throws Exception{
		dbConnection = new MDBConnection();
		
		String tablename = config.getString("tablename");
		tablename = JsonDocUtil.replaceWithFilenamePlaceHolder(tablename,  config);
		
		// 直接在配置在表里定义连接数据库信息
		JSONObject dbConf = config;
		// 也可以在表配置里指定需要使用的公共mongodb数据库信息
		if (config.containsKey("db_conf")) {
			String confName = config.getString("db_conf");
			if (!DBConfig.getInstance().getDbConf().containsKey(confName))
				throw new RuntimeException("db_conf所指定数据源不在配置里：" + confName + ", 必须配置: " + confName + "到数据源文件ds.json!");
			dbConf = DBConfig.getInstance().getDbConf().getJSONObject(confName);
		}
		
		String dbname = dbConf.getString("dbname");
		dbname = JsonDocUtil.replaceWithFilenamePlaceHolder(dbname,  config);			
		dbConnection.connectToDBServer(dbConf.getString("host"), dbname, tablename, dbConf.getString("username"), dbConf.getString("password"));
		buffer = config.getBooleanValue("buffer");
		dropFirst = config.getBooleanValue("drop_first");
		// The drop runs on every construction, so a writer built again for the same table drops it
		// again before writing.
		if(dropFirst){
			dbConnection.getDbCollection().drop();
			dbConnection.reconnect();
		}
		String write_mode = config.getString("write_mode");
		if(write_mode != null){
			if(write_mode.equals("update_one")){
				writeMode = WRITE_MODE_UPDATE_ONE;
			}else if(write_mode.equals("upsert_one")){
				writeMode = WRITE_MODE_UPSERT_ONE;
			}else if(write_mode.equals("update_all")){
				writeMode = WRITE_MODE_UPDATE_ALL;
			}else if(write_mode.equals("upsert_all")){
				writeMode = WRITE_MODE_UPSERT_ALL;
			}else if(write_mode.equals("insert_new")){
				writeMode = WRITE_MODE_INSERT_NEW;
			}else if(write_mode.equals("upsert_new")){
				writeMode = WRITE_MODE_UPSERT_NEW;
			}else if(write_mode.equals("complex_handle")){
				writeMode = WRITE_MODE_COMPLEX_HANDLE;
			}
		}
	}
	
    /**
     * Prefixes each regex metacharacter with a backslash; "\\" is first in the list so the
     * backslashes added for later characters are not escaped again. For example "a.b(1)" becomes
     * "a\.b\(1\)". A null or empty keyword is returned as it is.
     */
    public static String escapeExprSpecialWord(String keyword) {
	    if (keyword != null && !keyword.equals("")) {
		    String[] fbsArr = {"\\", "$", "(", ")", "*", "+", ".", "[", "]", "?", "^", "{", "}", "|"};
		    for (String key : fbsArr) {
			    if (keyword.contains(key)) {
				    keyword = keyword.replace(key, "\\" + key);
			    }
		    }
	    }
	    return keyword;
    }
    
    private BsonDocument getCombineQuery(BsonDocument query, Router router){
    	// In regex mode each string key value becomes an anchored, case-insensitive match:
    	// {name:"Ab.c"} becomes {name:{$regex:"^Ab\.c$",$options:"i"}}, which matches "ab.c" but
    	// not "abxc". Values that are not strings are copied as they are.
    	if(router.regex){
			Document doc = new Document();
    		Iterator<String> keys = query.keySet().iterator();
    		while (keys.hasNext()) {
				String key = keys.next();
				Object value = query.get(key);
				if(value instanceof String || value instanceof BsonString){
					String regex = value.toString();
					if(value instanceof BsonString){
						regex = ((BsonString)value).getValue();
					}
					regex = escapeExprSpecialWord(regex);
					doc.append(key, new Document("$regex", "^" + regex + "$").append("$options", "i"));
				}else {
					doc.append(key, value);
				}
			}
    		query = BsonDocument.parse(doc.toJson());
    	}
    	// The extra condition is wrapped as {$and:[query, condition]}; the upsert branch relies on
    	// the key query being element 0.
    	if(router.getUpdateCondition() != null){
    		BsonArray andConditions = new BsonArray();
    		andConditions.add(query);
    		andConditions.add(router.getUpdateCondition());
    		return new BsonDocument("$and", andConditions);
    	}
    	return query;
    }
    
	private void putUpdateSetData(Router router, Object data, JSONObject objectToMongoUpdate){
		// For a root target path the top-level fields of data are merged into the update one by
		// one; any other path sets a single entry under the path text.
		if(router.getToPath().isCurrentRootPath()){
			if(!(data instanceof JSONObject)){
				throw new RuntimeException("空路劲全匹配更新的必须是对象!");
			}
			JSONObject obj = (JSONObject)data;
			Set<String> allKeys = obj.keySet();
			for(String key : allKeys){
				objectToMongoUpdate.put(key, obj.get(key));
			}
		}else{
			objectToMongoUpdate.put(router.getToPath().getPathText(), data);
		}
	}
	public MDBConnection getDbConnection() {
		return dbConnection;
	}
	
	/**
	 * Asks for an ascending single-field index on each key field, except in the insert_new and
	 * complex_handle modes. On a socket read timeout the connection is reopened and that field's
	 * index is not retried.
	 */
	private void checkCreateIndex(Hashtable<String, Object> keys){
		switch(writeMode){
		case WRITE_MODE_UPDATE_ONE:
		case WRITE_MODE_UPSERT_ONE:
		case WRITE_MODE_UPDATE_ALL:
		case WRITE_MODE_UPSERT_ALL:
		case WRITE_MODE_UPSERT_NEW:{
			Set<String> ks = keys.keySet();
			for(String key : ks){
				BsonDocument createIndex = new BsonDocument();
				createIndex.append(key, new BsonInt32(1));
				IndexOptions indexOptions = new IndexOptions();
				indexOptions.expireAfter(1L, TimeUnit.SECONDS);
				try{
					dbConnection.getDbCollection().createIndex(createIndex);
				}catch(MongoSocketReadTimeoutException e){
					dbConnection.reconnect();
				}
			}
			break;
		}
		}
	}

	@Override
	public void writeAtomData(Hashtable<String, Object> keys, Object data, Router router) {
		// The JSONObject is copied by a serialize and re-parse round trip, with nulls written as
		// null values.
		if(data != null && data instanceof JSONObject){
			data = JSONObject.parseObject(
					JSONObject.toJSONString(data, SerializerFeature.DisableCircularReferenceDetect, SerializerFeature.WriteMapNullValue));
		}
		
		// The mode decides the keys: insert_new must have none, and every other mode needs at
		// least one.
		if(writeMode != WRITE_MODE_INSERT_NEW && (keys == null || keys.size() == 0)){
			throw new RuntimeException("写到mongodb里的数据必须要有keys, 除非是insert new模式!");
		}
		if(writeMode == WRITE_MODE_INSERT_NEW && keys != null && keys.size() > 0){
			throw new RuntimeException("insert new模式不允许设置keys, 所有数据需全部用router表示!");
		}
		
		// Missing data is skipped with a warning, except in complex_handle, where null is the only
		// accepted value.
		if(data == null && WRITE_MODE_COMPLEX_HANDLE != writeMode){
		    if(router != null){
		        logger.log(Level.WARNING, "没找到数据来更新: " + router.getFromPath());
		    }
		    return;
		}
		if(router == null){
			router = defaultToPathRouter;
		}
		if(keys == null){
			keys = defaultKeys;
		}
		
		String action = "$set";
		// A target path that ends in an array adds the data with $push, under the name that
		// getNoStarPath returns.
		if(router != null && router.getToPath().isArrayEndPath()){
			action = "$push";
		}
		// The flag is set before the call, so indexes are requested only once per writer, for the
		// key fields of the first keyed write.
		if(!indexCreated && keys.size() > 0){
			indexCreated = true;
			checkCreateIndex(keys);
		}
		
		// The keys become an exact-match query, so their values must serialize to JSON.
		BsonDocument query = BsonDocument.parse(JSONObject.toJSONString(keys));
		switch(writeMode){
		case WRITE_MODE_UPDATE_ONE:
		case WRITE_MODE_UPDATE_ALL:{
			JSONObject jsonObject = new JSONObject();
			if(action.equals("$set")){
				putUpdateSetData(router, data, jsonObject);
			}else{
				jsonObject.put(router.getToPath().getNoStarPath(), data);
			}
			BsonDocument updata = BsonDocument.parse(jsonObject.toJSONString());
			BsonDocument combineQuery = getCombineQuery(query, router);
			if(writeMode == WRITE_MODE_UPDATE_ONE)
				dbConnection.getDbCollection().updateOne(combineQuery, new BsonDocument(action, updata));
			else
				dbConnection.getDbCollection().updateMany(combineQuery, new BsonDocument(action, updata));
			break;
		}
		case WRITE_MODE_UPSERT_ONE:
		case WRITE_MODE_UPSERT_ALL:
		case WRITE_MODE_UPSERT_NEW:{
			// Whether a document exists is checked with the key query alone, element 0 of the
			// $and. A document that matches the keys but not the condition counts as existing, and
			// the later update using the full condition may then match nothing.
			BsonDocument existQuery = getCombineQuery(query, router); //regex时key不分大小写
			if(router.getUpdateCondition() != null) existQuery = existQuery.getArray("$and").get(0).asDocument(); //是否已有只按key查
			long count = dbConnection.getDbCollection().count(existQuery);
			// On insert, key fields are appended after the data and replace data fields of the
			// same name; for example keys {RID:7}, path "a.b" and data 1 give {a:{b:1},RID:7}.
			if(count == 0){
				JSONObject jsonObject = new JSONObject();
				if(router.getToPath().isArrayEndPath()){
					JSONArray array = new JSONArray();
					array.add(data);
					jsonObject.put(router.getToPath().getNoStarPath(), array);
				}else{
					putUpdateSetData(router, data, jsonObject);
				}
				Document newDoc = toInsertFormat(Document.parse(JSONObject.toJSONString(jsonObject)));
				Document newKey = toInsertFormat(Document.parse(JSONObject.toJSONString(keys)));
				Set<String> keysOfNewKey = newKey.keySet();
				for(String key : keysOfNewKey){
					newDoc.append(key, newKey.get(key));
				}
				dbConnection.getDbCollection().insertOne(newDoc);
			}else{
				// upsert_new only inserts missing documents and leaves existing ones untouched.
				if(writeMode != WRITE_MODE_UPSERT_NEW){
					JSONObject jsonObject = new JSONObject();
					if(action.equals("$set")){
						putUpdateSetData(router, data, jsonObject);
					}else{
						jsonObject.put(router.getToPath().getNoStarPath(), data);
					}
					BsonDocument updata = BsonDocument.parse(jsonObject.toJSONString());
					BsonDocument combineQuery = getCombineQuery(query, router);
					if(writeMode == WRITE_MODE_UPSERT_ONE)
						dbConnection.getDbCollection().updateOne(combineQuery, new BsonDocument(action, updata));
					else
						dbConnection.getDbCollection().updateMany(combineQuery, new BsonDocument(action, updata));
				}
			}
			break;
		}
		case WRITE_MODE_INSERT_NEW:{
			JSONObject jsonObject = new JSONObject();
			// For a root path the data object itself is inserted as the whole document.
			if(router.getToPath().isCurrentRootPath()){
				jsonObject = (JSONObject)data;
			}else{
				if(router.getToPath().isArrayEndPath()){
					JSONArray array = new JSONArray();
					array.add(data);
					jsonObject.put(router.getToPath().getNoStarPath(), array);
				}else{
					jsonObject.put(router.getToPath().getPathText(), data);
				}
			}
			Document document = Document.parse(JSONObject.toJSONString(jsonObject));
			dbConnection.getDbCollection().insertOne(document);
			break;
		}
		case WRITE_MODE_COMPLEX_HANDLE:{
			// Nothing is written in this mode, and any non-null data is rejected.
			if(data != null){
				throw new RuntimeException("复杂处理模式:complex_handle必须配合相应的后置处理器才能使用，详情情查阅文档!");
			}
			break;
		}
		default:
			throw new RuntimeException("Unsupported write mode: " + writeMode);
		}
	}
	
	/**
	 * Turns dotted top-level names into nested documents, so inserted documents take the same
	 * nested shape that an update would give the same dotted path. For example {"a.b.c":1,"a.x":2}
	 * becomes {a:{b:{c:1},x:2}}. A sub-document that already exists is extended, but a value that
	 * is not a document at a deeper level is replaced. Names starting with a dot are left alone,
	 * because indexOf must be greater than 0.
	 */
	private Document toInsertFormat(Document updata){
		// iterate over a copy, the document is modified inside the loop
		Set<String> keys = updata.keySet();
		for(String key : new ArrayList<String>(keys)){
			if(key.indexOf('.') > 0){
				String[] paths = key.split("\\.");
				Object value = updata.get(key);
				updata.remove(key);
				String newFirstKey = paths[0];
				//已有同名子文档时加到里面, 不覆盖
				Document newDoc = updata.get(newFirstKey) instanceof Document ? (Document) updata.get(newFirstKey) : new Document();
				Document currentNode = newDoc;
				for(int i = 1; i < paths.length; i++){
					if(i == paths.length - 1){
						currentNode.append(paths[i], value);
					}else{
						Document nextNode = currentNode.get(paths[i]) instanceof Document ? (Document) currentNode.get(paths[i]) : new Document();
						currentNode.append(paths[i], nextNode);
						currentNode = nextNode;
					}
				}
				updata.put(newFirstKey, newDoc);
			}
		}
		return updata;
	}

	@Override
	public void onOneDocTransComplete(Hashtable<String, Object> keys, Router router) {
	}

	@Override
	public void onAllComplete() {
	}

	@Override
	public void close() {
		// Errors while closing are dropped so that close never throws.
		try{
			dbConnection.close();
		}catch(Exception e){}
	}

	@Override
	public void initialize() {
	}

	@Override
	public Object getConnection() {
		return dbConnection.getMongoDBClient();
	}
}
