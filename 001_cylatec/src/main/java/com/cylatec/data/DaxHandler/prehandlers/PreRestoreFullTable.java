/*
 * Extends the feedback-table restore so that it upserts the whole row, not one feedback field,
 * into the Q table picked by otableType, matched by the parent's query document. Each write sets
 * updateTime and notCalculate=true, and sets createTime only when the upsert inserts.
 */
package com.cylatec.data.DaxHandler.prehandlers;

import com.alibaba.fastjson.JSONObject;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.UpdateOptions;
import com.cylatec.data.DaX.reader.DSMongoQtypeReader;
import com.cylatec.data.DaX.reader.DSMongoReader;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.bson.BsonDocument;
import org.bson.Document;

/**
 * Q表-存储全表: 把整行数据存进对应的Q表, 并标记为需要重新计算最终值
 */
public class PreRestoreFullTable extends PreRestoreDQCFeedback {

	private String QSTABLE_READER = "Q系列表";
	private static final SimpleDateFormat mSDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * 输入和检查与Q表-存储反馈表相同, 只是存整行数据
	 */
	@Override
	protected void updateFeedback(JSONObject object, Object otableType) {
		update2DB(otableType.toString(), getQueryDocument(object, otableType), object);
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
		// Without the "Q系列表" query reader, or without a reader for this type, the row is not
		// stored and no error is raised.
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
		// _id is skipped because MongoDB rejects a $set that changes _id on an existing document;
		// createTime goes to $setOnInsert instead, so an update keeps the first value.
		for(String key : object.keySet()) {
			// createTime只在新建时设置
			if(!"_id".equals(key) && !"createTime".equals(key)) {
				updateData.append(key, object.get(key));
			}
		}
		String time = mSDF.format(new Date());
		updateData.append("updateTime", time);
		updateData.append("notCalculate", true);
		Document update = new Document("$set", updateData);
		update.append("$setOnInsert", new Document("createTime", time));
		// When nothing matches queryDoc, the upsert inserts a document built from the query fields
		// plus the $set and $setOnInsert values.
		collection.updateOne(queryDoc, update, new UpdateOptions().upsert(true));
	}

}
