/*
 * Runs a type-specific abnormality check on each document and records the outcome in the Mongo
 * collection behind the handler's reader. The Q表类型 field selects a CheckAbnormal. Its returned
 * update is applied with $set, or the document is deleted when the update sets 异常删除. A document
 * the check returns nothing for is marked 数据异常 0. Only documents for which the check returned an
 * update continue down the pipeline.
 */
package com.cylatec.data.DaxHandler.prehandlers;

import com.alibaba.fastjson.JSONObject;
import com.mongodb.client.MongoCollection;
import com.cylatec.data.DaX.ds.mongo.MDBConnection;
import com.cylatec.data.DaX.preprocess.AbsPreprocessHandler;
import com.cylatec.data.DaX.reader.DSMongoReader;
import com.cylatec.data.DaxHandler.qdc.checkabnormal.CheckAbnormal;

import org.bson.Document;
import org.bson.types.ObjectId;

public class PreCheckAbnormalDataHandler extends AbsPreprocessHandler{
	
	@Override
	public void initialize() {
	}

	@Override
	public JSONObject preprocess(JSONObject object) {
		if (object == null || object.isEmpty()) {
			return null;
		}
		String otableType = object.getString("Q表类型");
		// Documents with no type, or of type "QDO地址", are dropped without any database write, as
		// are types with no checker.
		if (otableType == null || "QDO地址".equals(otableType)) {
			return null;
		}
		
		CheckAbnormal checkTool = CheckAbnormal.createInstance(otableType);
		if (checkTool == null) {
			return null;
		}
		// Gives the checker a reference back to this handler before checkData runs.
		checkTool.setHandler(this);
		
		boolean returnNull = true;
		
		Document update = checkTool.checkData(object);
		if (update != null) {
			returnNull = false;
		} else {
			update = new Document();
			update.put("数据异常", 0);
		}
		
		// An _id in extended JSON form {"$oid": ...} is turned back into an ObjectId so the filter
		// matches the stored key. Other id forms are used as they are.
		Object id = object.get("_id");
		if (id instanceof JSONObject) {
			id = new ObjectId(((JSONObject) id).getString("$oid"));
		}
		
		updateData(id, update);
		
		return returnNull ? null : object;
	}
	
	/**
	 * <p>
	 * 将数据更新到数据库中
	 * </p>
	 */
	private void updateData(Object id, Document update) {
		Document filter = new Document("_id", id);
		// The handler's reader must be a DSMongoReader, or this cast throws ClassCastException.
		DSMongoReader reader = (DSMongoReader) getReader();
		MDBConnection connection = reader.getDbConnection();
		MongoCollection<Document> collection = connection.getDbCollection();
		// getBoolean with a default of false treats a missing 异常删除 as an update.
		if (update.getBoolean("异常删除", false)) {
			collection.deleteOne(filter);
		} else {
			collection.updateOne(filter, new Document("$set", update));
		}
		
	}

}
