/*
 * Reads documents from one MongoDB collection as field-ordered JSON objects. It picks its mode at
 * construction: an aggregate pipeline, a plain or random-sampled find, or an inline map-reduce.
 * Through doDBTask it can instead run server-side jobs, either an update or a map-reduce or
 * aggregate written to an out collection. The constructor parses the config, connects, creates any
 * configured indexes and builds the Bson query and sort, while the cursor opens lazily on the
 * first doNextDocument call. realDoNextDocument layers an optional multi-document join on top,
 * nextDocument drains eMapReduce first when it is set, and close shuts this connection and every
 * cached join reader.
 */
package com.cylatec.data.DaX.reader;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.mongodb.MongoSocketReadTimeoutException;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.model.IndexOptions;
import com.cylatec.data.DaX.DBConfig;
import com.cylatec.data.DaX.ds.mongo.MDBConnection;
import com.cylatec.data.DaX.reader.join.JoinMongoTableMultiDoc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.bson.BsonBoolean;
import org.bson.BsonDocument;
import org.bson.BsonInt32;
import org.bson.BsonJavaScript;
import org.bson.BsonString;
import org.bson.Document;

/** 
 * MongoDB 输入源！
 *
 */
public class DSMongoReader extends AbsDSReader implements DSDBTasker{
	/**
	 * 数据库连接
	 */
	MDBConnection dbConnection;
	
	/**
	 * 查询对象(初始化以后，queryDoc为内部采纳量)
	 */
	private JSONObject queryObj;
	
	/**
	 * aggregate对象（初始化以后aggregate为内部采纳量)
	 */
	private JSONArray aggregate;
	
	/**
	 * 排序对象
	 */
	private JSONObject sortObj;
	
	/**
	 * 待读取查询结果集
	 */
	private MongoCursor<Document> resultsToRead = null;
	
	/**
	 * 总数据
	 */
	private long totalCount = -1;
	
	/**
	 * 跳过多少条记录
	 */
	private long skip = 0;
	
	/**
	 * 抽取多少条记录
	 */
	private int limit = -1;
	
	/**
	 * 查询对象
	 */
	private BsonDocument queryDoc = null;
	
	/**
	 * 排序对象
	 */
	private BsonDocument sortDoc = null;
	
	/**
	 * whether check connection failure!
	 * 临时加的变量
	 */
	private boolean justReconnected = false;
	
	/**
	 * map 函数
	 */
	private String map = null;
	
	/**
	 * reduce函数，必须同时和map一起使用！
	 */
	private String reduce = null;
	
	/**
	 * 输出表名
	 */
	private String out = null;
	
	/**
	 * 当前collection名字
	 */
	private String tablename = null;
	
	/**
	 * 需要创建的索引列表
	 */
	private ArrayList<BsonDocument> createIndexs = null;
	
	/**
	 * 实际上已经读了多少个
	 */
	private int realReadCount = 0;
	
	/**
	 * 所有文档的缓冲，仅用在getAllDocument调用的时候
	 */
	private JSONArray allDocumentBuf = null;
	
	/**
	 * 用来存放join的表
	 */
	private Hashtable<String, DSMongoReader> joinTables = new Hashtable<String, DSMongoReader>();
	
	/**
	 * 原始的配置文件
	 */
	private JSONObject config;
	/**
	 * Update spec holding filter, set and an optional multi flag; when it is set, queryObj becomes
	 * an empty query and isDBTask reports true.
	 */
	private JSONObject update;
	
	/**
	 * 是否使用mapreduce的jsMode?
	 * 默认为false!
	 */
	private boolean mrJsMode = false;
	
	/**
	 * 随机数据条数
	 */
	private int random = -1;
	
	/**
	 * 随机基数
	 */
	private int randomCollectionCount = -1;
	
	/**
	 * 已经跳过的列表
	 */
	private ArrayList<Integer> skilpList = new ArrayList<Integer>();
	
	/**
	 * join完成以后的
	 * 多条记录的Join
	 */
	private JoinMongoTableMultiDoc joinMongoTableMultiDoc;
	
	/**
	 * Afterwards exactly one of aggregate or queryObj is non-null, and doNextDocument picks its
	 * read path from that; queryDoc and sortDoc exist only in the query case.
	 */
	public DSMongoReader(JSONObject config) throws Exception {
		super(config);
		this.config = config;
		dbConnection = new MDBConnection();
		tablename = config.getString("tablename");
		
		this.mrJsMode = config.getBooleanValue("jsMode");
		
		JSONObject dbConf = config;
		
		//是否从配置文件中读取数据源信息!
		if(config.containsKey("db_conf")){
			// A named db_conf supplies host, credentials and the default dbname from DBConfig, and
			// an unknown name fails construction.
			String confName = config.getString("db_conf");
			if(!DBConfig.getInstance().getDbConf().containsKey(confName)){
				throw new RuntimeException("db_conf所指定数据源不在配置里："+confName+", 必须配置: "+confName+"到数据源文件ds.json!");
			}
			dbConf = DBConfig.getInstance().getDbConf().getJSONObject(confName);
		}
		
		//连接到数据库
		dbConnection.connectToDBServer(
				dbConf.getString("host"),
				config.getString("dbname") != null ? config.getString("dbname") : dbConf.getString("dbname"), //mongodb_list逐库读时, 库名用列表里的
				tablename,
				dbConf.getString("username"),
				dbConf.getString("password")
		);
		
		//如果有设置索引，则创建索引
		if(config.containsKey("indexs")){
			// Each inner array such as [{"a":1},{"b":-1}] is merged into one compound key
			// {a:1,b:-1}; values must be Integers or the cast throws.
			Object indexsObj = config.get("indexs");
			if(!(indexsObj instanceof JSONArray)){
				throw new RuntimeException("indexs必须是数组!");
			}
			JSONArray indexs = config.getJSONArray("indexs");
			for(int i=0;i<indexs.size();i++){
				Object indexObj = indexs.get(i);
				if(!(indexObj instanceof JSONArray)){
					throw new RuntimeException("indexs里的每个index也必须是数组!");
				}
				JSONArray index = indexs.getJSONArray(i);
				if(createIndexs == null){
					createIndexs = new ArrayList<BsonDocument>();
				}
				BsonDocument createIndex = new BsonDocument();
				for(int j=0;j<index.size();j++){
					JSONObject oneIndex = index.getJSONObject(j);
					Iterator<String> keyItertor = oneIndex.keySet().iterator();
					while(keyItertor.hasNext()){
						String key = keyItertor.next();
						BsonInt32 bsonInt32 = new BsonInt32((Integer)oneIndex.get(key));
						createIndex.append(key, bsonInt32);
					}
				}
				createIndexs.add(createIndex);
			}
			//实际创建索引
			for(int i=0;i<createIndexs.size();i++){
				BsonDocument createIndex = createIndexs.get(i);
				IndexOptions indexOptions = new IndexOptions();
				indexOptions.expireAfter(1L, TimeUnit.SECONDS);
				try{
					dbConnection.getDbCollection().createIndex(createIndex);
				}catch(MongoSocketReadTimeoutException e){
					//ignore, we don't care about socket read time out.
				}
			}
		}
		
		// If getIntValue fails, the string form is parsed instead; if that also fails, random
		// stays -1 and random sampling is off.
		if(config.containsKey("random")){
			try{
				this.random = config.getIntValue("random");
			}catch(Exception e){
				try{
					this.random = Integer.parseInt(config.getString("random"));
				}catch(Exception ee){
					
				}
				e.printStackTrace();
			}
		}
		
		if(config.containsKey("limit")){
			try{
				limit = config.getIntValue("limit");
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		// A malformed skip is silently ignored, leaving it at 0.
		if(config.containsKey("skip")){
			try{
				skip = config.getIntValue("skip");
			}catch(Exception e){
				
			}
		}
		
		//判断是否采用聚集的方式！
		if(config.getJSONArray("aggregate") != null && config.getJSONArray("aggregate").size() != 0){
			//query不能同时存在!
			if(config.getJSONObject("query") != null && config.getJSONObject("query").size()!=0 || (config.getJSONObject("update") != null && config.getJSONObject("update").size()!=0)){
				throw new RuntimeException("update,query和aggregate不能同时有内容!");
			}
			aggregate = config.getJSONArray("aggregate");
		}else{
			// query takes precedence over update; with only update, reads use an empty query and
			// so match every document.
			if(config.getJSONObject("query") != null && config.getJSONObject("query").size()!=0){
				queryObj = config.getJSONObject("query");
			}else if(config.getJSONObject("update") != null && config.getJSONObject("update").size()!=0){
				update = config.getJSONObject("update");
				queryObj = new JSONObject();
			}else {
				queryObj = new JSONObject();
			}
			if(config.get("sort") != null){
				// A sort array keeps its order through an ordered JSONObject, so
				// [{"a":1},{"b":-1}] becomes {a:1,b:-1}; only the first key of each element is
				// used.
				if(config.get("sort") instanceof JSONArray){
					JSONArray arrSort = config.getJSONArray("sort");
					sortObj = new JSONObject(true);
					for(int i=0;i<arrSort.size();i++){
						JSONObject object = arrSort.getJSONObject(i);
						String key = object.keySet().iterator().next();
						Object value = object.get(key);
						sortObj.put(key, value);
					}
				}else{
					sortObj = config.getJSONObject("sort");
				}
			}else{
				sortObj = new JSONObject();
			}
			// Parsed once here; every count and find in doNextDocument reuses these documents.
			sortDoc = BsonDocument.parse(sortObj.toJSONString());
			queryDoc = BsonDocument.parse(queryObj.toJSONString());
		}
		
		
		// Blank map or reduce text is stored as null, so later null checks treat it as absent.
		if(config.containsKey("map")){
			map = config.getString("map").trim();
			if(map.isEmpty()){
				map = null;
			}
		}
		if(config.containsKey("reduce")){
			reduce = config.getString("reduce").trim();
			if(reduce.isEmpty()){
				reduce = null;
			}
		}
		
		String emap = null;
		String ereduce = null;
		if(config.containsKey("emap")){
			emap = config.getString("emap").trim();
			if(emap.isEmpty()){
				emap = null;
			}
		}
		if(config.containsKey("ereduce")){
			ereduce = config.getString("ereduce").trim();
			if(ereduce.isEmpty()){
				ereduce = null;
			}
		}
		// emap is only checked here against map; configuring both is rejected.
		if(emap != null){
			if(map != null){
				throw new RuntimeException("map 和 emap 不能同时存在");
			}
		}
		
		if(config.containsKey("out")){
			out = config.getString("out").trim();
			if(out.isEmpty()){
				out = null;
			}
		}
		
		// realDoNextDocument goes through the join helper only when joinMongoTableMultiDoc is
		// non-null.
		if(config.containsKey("joinMongoTable")){
			this.joinMongoTableMultiDoc = new JoinMongoTableMultiDoc(this);
			this.joinMongoTableMultiDoc.setParams(config.getJSONObject("joinMongoTable"));
		}
	}
	
	/**
	 * Returns null for an aggregate config, because queryDoc is only built in the query branch.
	 */
	protected BsonDocument getQueryDoc(){
		return this.queryDoc;
	}
	
	/**
	 * 作为读取器的时候，没什么用
	 * 作为输出的时候，表示输出的collection!
	 * @return
	 */
	public String getOut(){
		return this.out;
	}
	
	public String getMap(){
		return this.map;
	}
	
	public String getReduce(){
		return this.reduce;
	}
	
	public MDBConnection getDbConnection(){
		return this.dbConnection;
	}
	
	/**
	 * 生成随机跳过数，范围为 [0, randomCollectionCount)
	 */
	private int getRandom(int total){
		// If the sample size reaches the match count, offsets repeat freely; otherwise an offset
		// is redrawn until unused and recorded in skilpList, so no document is sampled twice. For
		// example, random 3 over 10 matches gives three distinct offsets in [0,10).
		if(random >= total){
			return (int) (Math.random()*randomCollectionCount);
		}else{
			int rand;
			while(true){
				rand = (int) (Math.random()*randomCollectionCount);
				if(!this.skilpList.contains(rand)){
					break;
				}
			}
			this.skilpList.add(rand);
			return rand;
		}
	}
	
	/**
	 * Opens the cursor once, choosing one of three paths. Inline map-reduce is used only when no
	 * out is set, since out jobs run in doDBTask. Random sampling uses no cursor and does a fresh
	 * count plus skip/first for every document. Otherwise it runs find or aggregate. Each later
	 * call pulls one document from the cursor.
	 */
	private JSONObject doNextDocument(){
		if(resultsToRead == null){
			if(map != null && reduce != null && out == null){
				// A limit of -1 means unlimited.
				if(limit != -1){
					resultsToRead = dbConnection.getDbCollection().mapReduce(map, reduce).jsMode(mrJsMode).limit(limit).iterator();
				}else{
					resultsToRead = dbConnection.getDbCollection().mapReduce(map, reduce).jsMode(mrJsMode).iterator();
				}
			}else if(queryObj != null){
				if(random > 0){
					//如果已经读取了限定条数，则不再读取
					if(realReadCount >= random){
						return null;
					}
					//如果是随机读取！
					this.totalCount = random;
					//先取回总数！
					this.randomCollectionCount = (int) this.dbConnection.getDbCollection().count(queryDoc);
					//生成随机当前指示器！
					int rand = this.getRandom(this.randomCollectionCount);
					realReadCount ++;
					// first() yields null when the offset lies past the last match, which ends
					// reading.
					Document document = this.dbConnection.getDbCollection().find(queryDoc).skip(rand).first();
					if(document == null){
						return null;
					}
					return JSONObject.parseObject(document.toJson(), Feature.OrderedField);
				}else{
					if(limit != -1){
						totalCount = dbConnection.getDbCollection().count(queryDoc);
						// Caps the reported total at limit, so 50 matches with limit 20 gives 20.
						totalCount = Math.min(limit, totalCount);
						resultsToRead = dbConnection.getDbCollection().find(queryDoc).sort(sortDoc).limit(limit).skip((int)skip).iterator();
					}else{
						totalCount = dbConnection.getDbCollection().count(queryDoc);
						resultsToRead = dbConnection.getDbCollection().find(queryDoc).sort(sortDoc).skip((int)skip).iterator();
					}
				}
			}else{
				
				// Each aggregate element is taken in its JSON string form. Configured skip and
				// limit are appended as $skip then $limit, so skip 10 with limit 5 returns matches
				// 11 to 15.
				ArrayList<BsonDocument> pipeline = new ArrayList<BsonDocument>();
				for(int i=0;i<aggregate.size();i++){
					pipeline.add(BsonDocument.parse(aggregate.getString(i)));
				}
				if(skip != 0){
					pipeline.add(new BsonDocument("$skip", new BsonInt32((int) skip)));
				}
				if(limit != -1){
					pipeline.add(new BsonDocument("$limit", new BsonInt32(limit)));
				}
				resultsToRead = dbConnection.getDbCollection().aggregate(pipeline).useCursor(true).allowDiskUse(true).iterator();
			}
		}
		try{
			if(!resultsToRead.hasNext()){
				return null;
			}
			JSONObject res = JSONObject.parseObject(resultsToRead.next().toJson(), Feature.OrderedField);
			// Every read path feeds skip into find or $skip, so a cursor reopened after a failure
			// resumes just past the last returned document.
			skip++;
			//如果曾经重连并且成功运行到此处，则表示重连成功！
			if(justReconnected){
				justReconnected = false;
			}
			realReadCount ++;
			return res;
		}catch(Exception e){
			// One retry per failure: the cursor is dropped and reopened from skip, and a second
			// consecutive failure rethrows. Any successful read clears justReconnected, which
			// re-arms the retry.
			if(!justReconnected){
				resultsToRead = null;
				this.justReconnected = true;
				e.printStackTrace();
				return this.doNextDocument();
			}else{
				throw e;
			}
		}
	}
	
	@Override
	public JSONObject nextDocument(){
		// Documents come from eMapReduce until it returns null; then it is cleared and reading
		// falls through to this collection.
		if(eMapReduce != null){
			JSONObject object = eMapReduce.nextDocument();
			if(object == null){
				eMapReduce = null;
			}
			return object;
		}else{
			return realDoNextDocument();
		}
	}
	
	@Override
	public JSONObject realDoNextDocument(){
		//之前是否有还未join的行？
		if(joinMongoTableMultiDoc != null){
			// Buffered join results are returned first; only when none remain is one base document
			// fed to the helper. A null from onNewDocToJoin makes the method move on to the next
			// base document.
			JSONObject pendingJoinDoc = joinMongoTableMultiDoc.nextDocument();
			if(pendingJoinDoc == null){
				JSONObject nextDoc = doNextDocument();
				if(nextDoc == null){
					return null;
				}
				JSONObject joinDoc = joinMongoTableMultiDoc.onNewDocToJoin(nextDoc);
				if(joinDoc != null){
					return joinDoc;
				}else{
					return realDoNextDocument();
				}
			}else{
				return pendingJoinDoc;
			}
		}else{
			return doNextDocument();
		}
	}
	
	/**
	 * 获取所有文档！
	 * 注意：会为采用缓存。
	 */
	@Override
	public  JSONArray getAllDocument(){
		// Built once and cached, so later calls return the same array. It continues from the
		// current cursor, so documents already returned are missing. realReadCount is zeroed so
		// random mode gathers a full sample, then restored.
		if(allDocumentBuf == null){
			int lastReadCount = realReadCount;
			realReadCount = 0;
			allDocumentBuf = new JSONArray();
			JSONObject document = nextDocument();
			while(document != null){
				allDocumentBuf.add(document);
				document = this.nextDocument();
			}
			realReadCount = lastReadCount;
		}
		return allDocumentBuf;
	}
	
	@Override
	public long getTotalCount() {
		// -1 means unknown; it stays -1 before the first read and on the aggregate and map-reduce
		// paths, which never set totalCount.
		if(limit == -1 || totalCount == -1){
			return totalCount;
		}else{
			return Math.min(limit, totalCount);
		}
	}

	
	@Override
	public long getReadCount() {
		//因为在doNextDocument有skip++;
		return skip;
	}

	@Override
	public void doDBTask(JSONObject config){
		// filter and set must be present; if multi is false or missing, only the first match is
		// updated, and no out job runs.
		if(update != null){
			JSONObject filter = update.getJSONObject("filter");
			JSONObject set = update.getJSONObject("set");
			boolean multi = update.getBooleanValue("multi");
			if(multi){
				dbConnection.getDbCollection().updateMany(Document.parse(filter.toJSONString()), new Document("$set", Document.parse(set.toJSONString())));
			}else{
				dbConnection.getDbCollection().updateOne(Document.parse(filter.toJSONString()), new Document("$set", Document.parse(set.toJSONString())));
			}
			return;
		}
		if(this.out != null){
			if(this.map != null){
				// With map alone, an empty reduce is supplied. The replace output mode overwrites
				// the out collection on every run.
				if(reduce == null){
					reduce = "function(key, values){}";
				}
				BsonDocument command = new BsonDocument();
				BsonJavaScript mapScript = new BsonJavaScript(this.map);
				BsonJavaScript redScript = new BsonJavaScript(this.reduce);
				BsonDocument query = BsonDocument.parse(queryObj.toJSONString());
				//构造命令！
				command.append("mapreduce", new BsonString(tablename));
				command.append("query",  query);
				command.append("map", mapScript);
				command.append("reduce", redScript);
				command.append("out", new BsonDocument("replace", new BsonString(out)));
				//run command mapreduce!
				dbConnection.getMongoDatabase().runCommand(command);
			}else if(this.aggregate != null && aggregate.size() > 0){
				Document command = new Document();
				// The aggregate command needs a cursor document. $out is appended as the last
				// stage, so the pipeline's final results replace the out collection.
				command.append("aggregate", new BsonString(tablename)).append("allowDiskUse", new BsonBoolean(true)).append("cursor", new Document());
				ArrayList<Document> pipeline = new ArrayList<Document>();
				for(int k=0;k<aggregate.size();k++){
					JSONObject pipe = aggregate.getJSONObject(k);
					pipeline.add(Document.parse(pipe.toJSONString()));
				}
				pipeline.add(new Document("$out", out));
				command.append("pipeline", pipeline);
				dbConnection.getMongoDatabase().runCommand(command);
			}
		}
	}

	@Override
	public void close() {
		// Each step swallows its own exception, so a failed connection close still lets the join
		// readers close.
		try{
			if(dbConnection != null){
				dbConnection.close();
			}
		}catch(Exception e){}
		try{
			Collection<DSMongoReader> joinReaders = joinTables.values();
			for (DSMongoReader reader : joinReaders) {
				reader.close();
			}
		}catch(Exception e){}
	}

	@Override
	public void verifyConfig(JSONObject configRoot) {
		// out requires map or aggregate and excludes both a writter and routers; map and aggregate
		// are mutually exclusive.
		if(map != null && aggregate != null && aggregate.size() > 0){
			throw new RuntimeException("map和aggregate不能同时有内容!");
		}
		if(this.out != null && configRoot.getJSONObject("datasources").containsKey("writter")){
			throw new RuntimeException("mapreduce的out和writter不能同时有内容!");
		}
		if(this.out != null && configRoot.containsKey("routers") && configRoot.getJSONArray("routers").size()>0){
			throw new RuntimeException("mapreduce的out和routers不能同时有内容!");
		}
		if(out != null && map == null && (aggregate == null || aggregate.size() ==0)){
			throw new RuntimeException("没有aggregate或mapreduce，配置out:"+out+"是不允许的！");
		}
	}

	@Override
	public boolean isDBTask() {
		return this.out != null || this.update != null;
	}

	@Override
	public CopyOnWriteArrayList<String> getDBTaskErrorLines() {
		return null;
	}

	@Override
	public CopyOnWriteArrayList<String> getDBTaskNormalOutputLines() {
		return null;
	}

	@Override
	public Object getConnection() {
		try{
			// Returns null instead of throwing when the client cannot be obtained.
			return dbConnection.getMongoDBClient();
		}catch(Exception e){
			return null;
		}
	}

	/**
	 * 获取或者创建一个JoinTable！
	 * @param jionTable
	 * @param readerConfig
	 * @return
	 */
	public DSMongoReader getOrCreateJoinTableReader(String jionTable, JSONObject readerConfig) {
		// Readers are cached by table name, so repeated joins on a table share one reader and
		// connection. Without readerConfig, a config is built with this reader's host, dbname,
		// credentials and db_conf, and only tablename changed.
		DSMongoReader reader = this.joinTables.get(jionTable);
		if(reader == null){
			JSONObject joinReaderConfig = null;
			if(readerConfig != null){
				joinReaderConfig = readerConfig;
			}else{
				//如果没有提供粘合读表，则假设条件完全不变，只是替换mongodb的表名字
				joinReaderConfig = new JSONObject();
				joinReaderConfig.put("host", config.getString("host"));
				joinReaderConfig.put("dbname", config.getString("dbname"));
				joinReaderConfig.put("tablename", jionTable);
				joinReaderConfig.put("username", config.getString("username"));
				joinReaderConfig.put("password", config.getString("password"));
				joinReaderConfig.put("source_type", "mongodb");
				if(config.containsKey("db_conf")) joinReaderConfig.put("db_conf", config.getString("db_conf"));
			}
			reader = (DSMongoReader) DSReaderFactory.createDSReader(joinReaderConfig);
			this.joinTables.put(jionTable, reader);
		}
		return reader;
	}
}
