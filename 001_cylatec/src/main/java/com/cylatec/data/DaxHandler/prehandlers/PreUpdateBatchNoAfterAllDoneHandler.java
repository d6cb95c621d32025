/*
 * Copies a record's batchNo, and its tag when present, onto every document with the same RID in
 * the Q-table collection chosen by "Q表类型". This happens only when the configured writer is a
 * DSMongoQTypeWritter. The method returns null in every case, so the record itself is passed on to
 * no writer.
 */
package com.cylatec.data.DaxHandler.prehandlers;

import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.preprocess.AbsPreprocessHandler;
import com.cylatec.data.DaX.writter.DSMongoQTypeWritter;
import com.cylatec.data.DaX.writter.DSMongoWritter;
import com.cylatec.data.DaX.writter.DSWritter;

import org.bson.BsonDocument;
import org.bson.BsonString;

/**
 * 根据RID更新对应Q表记录的批次号及标签
 */
public class PreUpdateBatchNoAfterAllDoneHandler extends AbsPreprocessHandler {
	
	@Override
	public void initialize() {
	}

	@Override
	public JSONObject preprocess(JSONObject object) {
		DSWritter writter = getWriter();
		if(writter instanceof DSMongoQTypeWritter){
			DSMongoQTypeWritter qTypeWritter = (DSMongoQTypeWritter) writter;
			// The sub-writer is looked up before batchNo is checked.
			DSMongoWritter mongoWritter = qTypeWritter.getWritterByType(object.getString("Q表类型"));
			if(object.getString("batchNo")==null){
				return null;
			}
			// Without a tag, only batchNo is set and any stored tag stays as it is.
			if(object.getString("tag") != null){
				// updateMany changes every document sharing this RID, not just one.
				mongoWritter.getDbConnection().getDbCollection().updateMany(new BsonDocument("RID",new BsonString(object.getString("RID"))), 
						new BsonDocument("$set", new BsonDocument().append("batchNo", new BsonString(object.getString("batchNo")))
								.append("tag", new BsonString(object.getString("tag")))));
			}else{
				mongoWritter.getDbConnection().getDbCollection().updateMany(new BsonDocument("RID",new BsonString(object.getString("RID"))), 
						new BsonDocument("$set", new BsonDocument().append("batchNo", new BsonString(object.getString("batchNo")))));
			}
			
		}
		return null ; 
	}

}
