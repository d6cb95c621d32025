/*
 * Copies DQC review feedback from incoming JSON records onto stored QDO detail rows in MongoDB.
 * preprocess checks each record, then picks an update method by the record's "Q表类型" value. Each
 * update method resolves a per-type Mongo reader through the shared "Q系列表" multi-query reader and
 * builds a $set from up to three feedback fields. It then updates one matching row, found by RID
 * and, for some types, a sub-type field. Records are never passed on: preprocess returns null, so
 * the handler's only effect is these database writes.
 */
package com.cylatec.data.DaxHandler.prehandlers;

import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.preprocess.AbsPreprocessHandler;
import com.cylatec.data.DaX.reader.DSMongoQtypeReader;
import com.cylatec.data.DaX.reader.DSMongoReader;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.bson.BsonDocument;
import org.bson.BsonString;
import org.bson.BsonValue;
import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * Stateless apart from the reader key below, so records can be handled one at a time in any order.
 */
public class _PreRestoreDQCFeedbackOld extends AbsPreprocessHandler{
	private static final Logger logger = Logger.getLogger(_PreRestoreDQCFeedbackOld.class.getSimpleName());
	/**
	 * Key into getMultiQueryReaders(); the reader registered under it must be a DSMongoQtypeReader
	 * or every update method fails on the cast.
	 */
	private String QSTABLE_READER = "Q系列表";

	/**
	 * No configuration is read; any params passed in are ignored.
	 */
	@Override
	public void setParams(JSONObject params) throws Exception {
	}
	
	
	/**
	 * 更新QDO出生年
	 * @param document
	 */
	private void updateBirthYear(JSONObject document){
		//将DQC反馈数据进行拆解
		String qdcSingleResult = document.getString("QC单行审结果");
		String qdcFeedbackTime = document.getString("DQC反馈提交时间");
		String qdComment = document.getString("备注");
		
		// The shared reader maps each Q表类型 to its own Mongo reader, so one lookup serves all QDO
		// types.
		DSMongoQtypeReader qtypeReader = (DSMongoQtypeReader)getMultiQueryReaders().get(QSTABLE_READER);//出生年dsq
		// preprocess only calls this after checking that Q表类型 is non-null and non-empty, so
		// toString() here does not see null.
		DSMongoReader dsBirthYear = qtypeReader.getQtypeReader(document.get("Q表类型").toString());

		// Only non-null, non-empty values enter the $set, so an empty feedback value leaves the
		// stored field unchanged rather than clearing it.
		Document updateFeedbackDoc = new Document();
		//将DQC反馈内容更新到对应QDO的表上
		if(qdComment != null && !qdComment.isEmpty()){
			BsonValue comment = new BsonString(qdComment);
			updateFeedbackDoc.put("备注", comment);
		}
		if(qdcFeedbackTime != null && !qdcFeedbackTime.isEmpty()){
			BsonValue feedbackTime = new BsonString(qdcFeedbackTime);
			updateFeedbackDoc.put("DQC反馈提交时间", feedbackTime);
		}
		if(qdcSingleResult != null && !qdcSingleResult.isEmpty()){
			BsonValue singleResult = new BsonString(qdcSingleResult);
			updateFeedbackDoc.put("QC单行审结果",singleResult);
		}	
		// When all three values are missing or empty, no write is made at all.
		if(updateFeedbackDoc.size()>0){
			// Birth-year rows are matched on both RID and 时间类型; updateOne changes at most the
			// first match and does not insert, so an unmatched filter is a no-op.
			Bson queryDoc = new BsonDocument("RID", new BsonString(document.getString("RID")))
					.append("时间类型", new BsonString(document.getString("时间类型")));
			dsBirthYear.getDbConnection().getDbCollection().updateOne(queryDoc, new Document("$set", updateFeedbackDoc));
		}
	}
	
	
	
	/**
	 * 更新QDO地址
	 * @param document
	 */
	private void updateAddress(JSONObject document){
		//将DQC反馈数据进行拆解
		String qdcSingleResult = document.getString("QC单行审结果");
		String qdcFeedbackTime = document.getString("DQC反馈提交时间");
		String qdComment = document.getString("备注");
		
		DSMongoQtypeReader qtypeReader = (DSMongoQtypeReader)getMultiQueryReaders().get(QSTABLE_READER);//地址dsq
		DSMongoReader dsAddress = qtypeReader.getQtypeReader(document.get("Q表类型").toString());

		BsonDocument updateFeedbackDoc = new BsonDocument();
		
		//将DQC反馈内容更新到对应QDO的表上
		if(qdComment != null && !qdComment.isEmpty()){
			BsonValue comment = new BsonString(qdComment);
			updateFeedbackDoc.put("备注", comment);
		}
		if(qdcFeedbackTime != null && !qdcFeedbackTime.isEmpty()){
			BsonValue feedbackTime = new BsonString(qdcFeedbackTime);
			updateFeedbackDoc.put("DQC反馈提交时间", feedbackTime);
		}
		if(qdcSingleResult != null && !qdcSingleResult.isEmpty()){
			BsonValue singleResult = new BsonString(qdcSingleResult);
			updateFeedbackDoc.put("QC单行审结果",singleResult);
		}	
		if(updateFeedbackDoc.size()>0){
			// Example: {RID:"r1", 地址类型:"a", 备注:"ok", DQC反馈提交时间:""} gives filter {RID:"r1",
			// 地址类型:"a"} and $set {备注:"ok"}; the empty time is skipped.
			BsonDocument queryDoc = new BsonDocument("RID", new BsonString(document.getString("RID")))
					.append("地址类型", new BsonString(document.getString("地址类型")));
			dsAddress.getDbConnection().getDbCollection().updateOne(queryDoc, new Document("$set", updateFeedbackDoc));
		}
	}
	

	/**
	 * 更新QDO吸烟
	 * @param document
	 */
	private void updateXiYan(JSONObject document){
		//将DQC反馈数据进行拆解
		String qdcSingleResult = document.getString("QC单行审结果");
		String qdcFeedbackTime = document.getString("DQC反馈提交时间");
		String qdComment = document.getString("备注");
		
		DSMongoQtypeReader qtypeReader = (DSMongoQtypeReader)getMultiQueryReaders().get(QSTABLE_READER);
		DSMongoReader dsXiYan = qtypeReader.getQtypeReader(document.get("Q表类型").toString());

				BsonDocument updateFeedbackDoc = new BsonDocument();

				//将DQC反馈内容更新到对应QDO的表上
				if(qdComment != null && !qdComment.isEmpty()){
					BsonValue comment = new BsonString(qdComment);
					updateFeedbackDoc.put("备注", comment);
				}
				if(qdcFeedbackTime != null && !qdcFeedbackTime.isEmpty()){
					BsonValue feedbackTime = new BsonString(qdcFeedbackTime);
					updateFeedbackDoc.put("DQC反馈提交时间", feedbackTime);
				}
				if(qdcSingleResult != null && !qdcSingleResult.isEmpty()){
					BsonValue singleResult = new BsonString(qdcSingleResult);
					updateFeedbackDoc.put("QC单行审结果",singleResult);
				}	
				
				if(updateFeedbackDoc.size()>0){
					// With an RID-only filter, if several smoking rows share one RID, updateOne
					// writes just the first one it finds.
					BsonDocument queryDoc = new BsonDocument("RID", new BsonString(document.getString("RID")));
					dsXiYan.getDbConnection().getDbCollection().updateOne(queryDoc, new Document("$set", updateFeedbackDoc));
				}
				
	}
	
	
	/**
	 * 更新QDO饮酒
	 * @param document
	 */
	private void updateYinJiu(JSONObject document){
		//将DQC反馈数据进行拆解
		String qdcSingleResult = document.getString("QC单行审结果");
		String qdcFeedbackTime = document.getString("DQC反馈提交时间");
		String qdComment = document.getString("备注");
		
		DSMongoQtypeReader qtypeReader = (DSMongoQtypeReader)getMultiQueryReaders().get(QSTABLE_READER);
		DSMongoReader dsYinJiu = qtypeReader.getQtypeReader(document.get("Q表类型").toString());

				BsonDocument updateFeedbackDoc = new BsonDocument();
				
				//将DQC反馈内容更新到对应QDO的表上
				if(qdComment != null && !qdComment.isEmpty()){
					BsonValue comment = new BsonString(qdComment);
					updateFeedbackDoc.put("备注", comment);
				}
				if(qdcFeedbackTime != null && !qdcFeedbackTime.isEmpty()){
					BsonValue feedbackTime = new BsonString(qdcFeedbackTime);
					updateFeedbackDoc.put("DQC反馈提交时间", feedbackTime);
				}
				if(qdcSingleResult != null && !qdcSingleResult.isEmpty()){
					BsonValue singleResult = new BsonString(qdcSingleResult);
					updateFeedbackDoc.put("QC单行审结果",singleResult);
				}	

				if(updateFeedbackDoc.size()>0){
					BsonDocument queryDoc = new BsonDocument("RID", new BsonString(document.getString("RID")));
					dsYinJiu.getDbConnection().getDbCollection().updateOne(queryDoc, new Document("$set", updateFeedbackDoc));
				}	
	}
	
	
	/**
	 * 更新QDO性别
	 * @param document
	 */
	private void updateXingBie(JSONObject document){
		//将DQC反馈数据进行拆解
		String qdcSingleResult = document.getString("QC单行审结果");
		String qdcFeedbackTime = document.getString("DQC反馈提交时间");
		String qdComment = document.getString("备注");
		
		DSMongoQtypeReader qtypeReader = (DSMongoQtypeReader)getMultiQueryReaders().get(QSTABLE_READER);
		DSMongoReader dsXingBie = qtypeReader.getQtypeReader(document.get("Q表类型").toString());


		BsonDocument updateFeedbackDoc = new BsonDocument();
		
		//将DQC反馈内容更新到对应QDO的表上
		if(qdComment != null && !qdComment.isEmpty()){
			BsonValue comment = new BsonString(qdComment);
			updateFeedbackDoc.put("备注", comment);
		}
		if(qdcFeedbackTime != null && !qdcFeedbackTime.isEmpty()){
			BsonValue feedbackTime = new BsonString(qdcFeedbackTime);
			updateFeedbackDoc.put("DQC反馈提交时间", feedbackTime);
		}
		if(qdcSingleResult != null && !qdcSingleResult.isEmpty()){
			BsonValue singleResult = new BsonString(qdcSingleResult);
			updateFeedbackDoc.put("QC单行审结果",singleResult);
		}	
		if(updateFeedbackDoc.size()>0){
			BsonDocument queryDoc = new BsonDocument("RID", new BsonString(document.getString("RID")));
			dsXingBie.getDbConnection().getDbCollection().updateOne(queryDoc, new Document("$set", updateFeedbackDoc));	
		}	
	}
	
	
	/**
	 * 更新QDO记录时间戳
	 * @param document
	 */
	private void updateRecordTimestamp(JSONObject document){
		//将DQC反馈数据进行拆解
		String qdcSingleResult = document.getString("QC单行审结果");
		String qdcFeedbackTime = document.getString("DQC反馈提交时间");
		String qdComment = document.getString("备注");
		
		DSMongoQtypeReader qtypeReader = (DSMongoQtypeReader)getMultiQueryReaders().get(QSTABLE_READER);
		DSMongoReader dsRecordTimestamp = qtypeReader.getQtypeReader(document.get("Q表类型").toString());

		Document updateFeedbackDoc = new Document();

		//将DQC反馈内容更新到对应QDO的表上
		if(qdComment != null && !qdComment.isEmpty()){
			BsonValue comment = new BsonString(qdComment);
			updateFeedbackDoc.put("备注", comment);
		}
		if(qdcFeedbackTime != null && !qdcFeedbackTime.isEmpty()){
			BsonValue feedbackTime = new BsonString(qdcFeedbackTime);
			updateFeedbackDoc.put("DQC反馈提交时间", feedbackTime);
		}
		if(qdcSingleResult != null && !qdcSingleResult.isEmpty()){
			BsonValue singleResult = new BsonString(qdcSingleResult);
			updateFeedbackDoc.put("QC单行审结果",singleResult);
		}	
		if(updateFeedbackDoc.size()>0){
			Bson queryDoc = new BsonDocument("RID", new BsonString(document.getString("RID")))
					.append("时间类型", new BsonString(document.getString("时间类型")));
			dsRecordTimestamp.getDbConnection().getDbCollection().updateOne(queryDoc, new Document("$set", updateFeedbackDoc));
		}
	}
	
	
	/**
	 * 更新QDO婚姻状况
	 * @param document
	 */
	private void updateMarriages(JSONObject document){
		//将DQC反馈数据进行拆解
		String qdcSingleResult = document.getString("QC单行审结果");
		String qdcFeedbackTime = document.getString("DQC反馈提交时间");
		String qdComment = document.getString("备注");
		
		DSMongoQtypeReader qtypeReader = (DSMongoQtypeReader)getMultiQueryReaders().get(QSTABLE_READER);
		DSMongoReader dsMarriage = qtypeReader.getQtypeReader(document.get("Q表类型").toString());

		Document updateFeedbackDoc = new Document();
 
		//将DQC反馈内容更新到对应QDO的表上
		if(qdComment != null && !qdComment.isEmpty()){
			BsonValue comment = new BsonString(qdComment);
			updateFeedbackDoc.put("备注", comment);
		}
		if(qdcFeedbackTime != null && !qdcFeedbackTime.isEmpty()){
			BsonValue feedbackTime = new BsonString(qdcFeedbackTime);
			updateFeedbackDoc.put("DQC反馈提交时间", feedbackTime);
		}
		if(qdcSingleResult != null && !qdcSingleResult.isEmpty()){
			BsonValue singleResult = new BsonString(qdcSingleResult);
			updateFeedbackDoc.put("QC单行审结果",singleResult);
		}
		if(updateFeedbackDoc.size()>0){
			// RID and 婚姻类型 are wrapped in BsonString, which takes non-null strings, so both are
			// expected in the input.
			BsonDocument queryDoc = new BsonDocument("RID", new BsonString(document.getString("RID")))
					.append("婚姻类型", new BsonString(document.getString("婚姻类型")));
			dsMarriage.getDbConnection().getDbCollection().updateOne(queryDoc, new Document("$set", updateFeedbackDoc));
		}
	}
	

	public JSONObject preprocess(JSONObject object) {

		// document and object refer to the same JSONObject; the branches below pass either one
		// interchangeably.
		JSONObject document = object;
		// An empty record carries nothing to apply, so it is dropped early.
		if (object.size() == 0) {
			return null;
		}
		// OID must be present for the record to be handled, even though no update method reads it.
		if(!document.containsKey("OID")){
			logger.info("不存在OID: " + object);
			return null;
		}
			// Both a missing and an empty Q表类型 fall into the logging branch below, and no update
			// runs.
			Object o_tableType = object.getString("Q表类型");	//Q表类型：QDO出生年
			if(o_tableType == null || o_tableType.equals("")){
				logger.log(Level.INFO, "该条数据没Q表类型 －> object: " + object);
			}else{		
				//再根据每条记录的Q表类型判断是哪个QDO类型的详细表对应进行该表对应的DQC反馈内容更新
				
				if(o_tableType.equals("QDO出生年")){
					// Exact string match picks the update method; each method then picks its
					// collection from the same value.
					updateBirthYear(object);		
				}else if(o_tableType.equals("QDO地址")){
					updateAddress(object);
				}else if(o_tableType.equals("QDO吸烟")){
					updateXiYan(document);
				}else if(o_tableType.equals("QDO饮酒")){
					updateYinJiu(document);	
				}else if(o_tableType.equals("QDO性别")){
					updateXingBie(document);	
				}else if(o_tableType.equals("QDO婚姻状况")){
					updateMarriages(document);	
				}else if(o_tableType.equals("QDO记录时间戳")){
					updateRecordTimestamp(document);	
				}else if(o_tableType.equals("QDI诊断")){
					//QDI诊断不做处理
				}else if(o_tableType.equals("QSY症状")){
					//QSY症状不做处理
				}else{
					// Types with no matching branch are only logged; QDI诊断 and QSY症状 above are
					// skipped without logging.
					logger.log(Level.INFO, "尚不支持的类型: " + o_tableType);
				}
			}
		// Every path returns null, whether or not an update ran or matched a row.
		return null;
	}

	/**
	 * Needs no setup, since readers are fetched at call time from getMultiQueryReaders().
	 */
	public void initialize() {
		
	}
	
}
