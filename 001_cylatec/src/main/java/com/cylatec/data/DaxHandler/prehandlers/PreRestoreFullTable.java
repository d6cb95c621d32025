package com.cylatec.data.DaxHandler.prehandlers;

import com.alibaba.fastjson.JSONObject;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.UpdateOptions;
import com.cylatec.data.DaX.preprocess.AbsPreprocessHandler;
import com.cylatec.data.DaX.reader.DSMongoQtypeReader;
import com.cylatec.data.DaX.reader.DSMongoReader;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.bson.BsonDocument;
import org.bson.Document;

/**
 * Q表-存储全表: 把整行数据存进对应的Q表, 并标记为需要重新计算最终值
 */
public class PreRestoreFullTable extends AbsPreprocessHandler {

	private String QSTABLE_READER = "Q系列表";
	private static final SimpleDateFormat mSDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	@Override
	public void initialize() {}

	@Override
	public void setParams(JSONObject params) throws Exception {}

	@Override
	public JSONObject preprocess(JSONObject object) {

		if(object != null && !object.isEmpty()) {
			if(!object.containsKey("OID")) {
				System.out.println("不存在OID: " + object);
				return null;
			}
			Object otableType = object.getString("Q表类型");
			if(otableType == null || otableType.equals("")) {
				System.out.println("该条数据没Q表类型 －> object: " + object);
				return null;
			}
			BsonDocument queryDoc = PreRestoreDQCFeedback.getQueryDocument(object, otableType);
			update2DB(otableType.toString(), queryDoc, object);
		}
		return null;
	}

	/**
	 * function: update2DB
	 * description: 把整行数据存进对应的Q表(没有则新建)
	 *
	 * @param type 用于识别到底往哪张表存
	 * @param queryDoc 用于从数据库中查询单条数据
	 * @param object 整行数据
	 * @return void
	 */
	private void update2DB(String type, BsonDocument queryDoc, JSONObject object) {
		DSMongoQtypeReader qtypeReader = (DSMongoQtypeReader) getMultiQueryReaders().get(QSTABLE_READER);
		if(qtypeReader == null) {
			return;
		}
		DSMongoReader qReader = qtypeReader.getQtypeReader(type);
		if(qReader == null) {
			return;
		}
		MongoCollection<Document> collection = qReader.getDbConnection().getDbCollection();
		Document updateData = new Document();
		for(String key : object.keySet()) {
			if(!"_id".equals(key)) {
				updateData.append(key, object.get(key));
			}
		}
		String time = mSDF.format(new Date());
		updateData.append("updateTime", time);
		updateData.append("notCalculate", true);
		Document update = new Document("$set", updateData);
		update.append("$setOnInsert", new Document("createTime", time));
		collection.updateOne(queryDoc, update, new UpdateOptions().upsert(true));
	}

}
