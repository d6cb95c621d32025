/*
 * Writes review results back to MongoDB, one record at a time. preprocess checks that the record
 * has a non-empty Q表类型 and an OID, then dispatches on that type to one update routine. Each
 * routine reads the trimmed QC单行审结果 value and builds a $set document, which may hold a 最终- field,
 * QCCode "Q0" or both. It then writes to the collection that the Q-series reader returns for the
 * record's type. The setFinal* helpers only copy raw fields into 最终- fields on the in-memory JSON
 * and never touch the database.
 */
package com.cylatec.data.DaxHandler.prehandlers;

import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.preprocess.AbsPreprocessHandler;
import com.cylatec.data.DaX.reader.DSMongoQtypeReader;
import com.cylatec.data.DaX.reader.DSMongoReader;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bson.BsonDocument;
import org.bson.BsonString;
import org.bson.Document;

public class _PreRestoreCalcuFinalResultOld extends AbsPreprocessHandler{
	
	private static final Logger logger = Logger.getLogger(_PreRestoreCalcuFinalResultOld.class.getSimpleName());
	/**
	 * Key under which getMultiQueryReaders() holds the DSMongoQtypeReader; every update routine
	 * casts the entry it gets back to that type.
	 */
	private String QSTABLE_READER = "Q系列表";//ds reader
	/**
	 * Pattern used both to parse record timestamps and to format the derived birth year, so a
	 * timestamp must match it exactly or parsing throws.
	 */
	private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	public _PreRestoreCalcuFinalResultOld() {
		
	}

	/**
	 * Takes no configuration; the given params are ignored.
	 */
	@Override
	public void setParams(JSONObject params) throws Exception {

	}
	
	/**
	 * Birth-year rows are matched by RID with updateMany, so every row of the record gets the same
	 * final year and QCCode.
	 */
	private void updateBirthYear(JSONObject document){
		String qdcSingleResult = document.getString("QC单行审结果");
		DSMongoQtypeReader qtypeReader = (DSMongoQtypeReader)getMultiQueryReaders().get(QSTABLE_READER);
		// The record's own Q表类型 string picks the type-specific reader, and through it the
		// collection that is updated.
		DSMongoReader dsBirthYear = qtypeReader.getQtypeReader(document.get("Q表类型").toString());
		Document updateFinalBirthYear = new Document();
		String finalBirthYear = null;//最终出生年字符串值
		if (qdcSingleResult != null && !qdcSingleResult.isEmpty()){
			boolean updateToQ0Code = false;
			qdcSingleResult = qdcSingleResult.trim();
			// A numeric year read back as a float, e.g. "1985.0", becomes "1985" before the length
			// test.
			if (qdcSingleResult.endsWith(".0")) {//处理 .0 结尾的年份
				qdcSingleResult = qdcSingleResult.substring(0, qdcSingleResult.length() - ".0".length()); 
			}
			// Any value of four or more characters counts as a year and only its first four
			// characters are kept, e.g. "19851203" gives "1985".
			if (qdcSingleResult.length() >= 4){
				updateToQ0Code = true;
				finalBirthYear = qdcSingleResult.substring(0,4);
			} else if (!qdcSingleResult.equalsIgnoreCase("Y")){
				//申请人年龄,计算年龄的时候需要保持时分秒不变
				try{
					// Shorter values are taken as an age; a non-numeric value such as "abc" throws
					// here, is caught below, and leaves finalBirthYear null, so nothing is
					// written.
					int age = Integer.parseInt(qdcSingleResult);
					JSONObject timestampDoc = document;
					if (timestampDoc != null){
						// The reviewed timestamp wins over the original one; the original is used
						// only when the reviewed one is null or empty.
						String finalTStamp = timestampDoc.getString("最终-记录时间戳");
						if (finalTStamp == null || finalTStamp.equals("")){
							finalTStamp = timestampDoc.getString("记录时间戳");
						}
						if (finalTStamp != null && !finalTStamp.isEmpty() && !finalTStamp.equals("未提及")){
							Date date= sdf.parse(finalTStamp);
							Calendar cal = Calendar.getInstance();
							cal.setTime(date);
							// Only the year changes and the rest of the timestamp is kept, e.g.
							// age 45 with "2020-03-01 08:00:00" gives year 1975.
							cal.set(Calendar.YEAR, cal.get(Calendar.YEAR) - age); //当前年份减去我们输入的年龄
							finalBirthYear = sdf.format(cal.getTime()).substring(0,4); 
						}
					}
				}catch(Exception e){e.printStackTrace();}
			} else {
				// Reached only for "Y" (any case), which confirms the existing value: QCCode
				// becomes Q0 but no year is written.
				if (qdcSingleResult.equalsIgnoreCase("Y"))
					updateToQ0Code = true;
			}
			if (finalBirthYear != null){
				updateFinalBirthYear.put("最终-出生年", new BsonString(finalBirthYear));
				updateToQ0Code = true;
			}
			if (updateToQ0Code)//标准化的情况，非Y或为空,"Y" -> Q0
				updateFinalBirthYear.put("QCCode", new BsonString("Q0"));
		}
		
		// An empty update (null or empty review result, or a failed age calculation) skips the
		// database call entirely.
		if (updateFinalBirthYear.size() > 0){
			BsonDocument queryDoc = new BsonDocument("RID", new BsonString(document.getString("RID")));
			dsBirthYear.getDbConnection().getDbCollection().updateMany(queryDoc,  new Document("$set", updateFinalBirthYear));
		}
	}
	
	/**
	 * Address, smoking, drinking and gender share one pattern: any non-"Y" result is stored
	 * verbatim as the final value, matched by OID with updateOne, and QCCode is not set.
	 */
	private void updateAddress(JSONObject document){
		String qdcSingleResult = document.getString("QC单行审结果");
		DSMongoQtypeReader qtypeReader = (DSMongoQtypeReader)getMultiQueryReaders().get(QSTABLE_READER);
		DSMongoReader dsAddress = qtypeReader.getQtypeReader(document.get("Q表类型").toString());
		BsonDocument updateFeedbackFinalDoc = new BsonDocument();
		if (qdcSingleResult != null && !qdcSingleResult.isEmpty()){
			qdcSingleResult = qdcSingleResult.trim();
			// "Y" means the reviewer accepted the value, so no field is written and the update is
			// skipped.
			if(!qdcSingleResult.equalsIgnoreCase("Y")){
				updateFeedbackFinalDoc.put("最终-地址值", new BsonString(qdcSingleResult));
			}
		}
		
		if (updateFeedbackFinalDoc.size() > 0){
			BsonDocument queryDoc = new BsonDocument("OID", new BsonString(document.getString("OID")));
			dsAddress.getDbConnection().getDbCollection().updateOne(queryDoc,  new Document("$set", updateFeedbackFinalDoc));
		}
	}
	
	private void updateXiYan(JSONObject document){
		String qdcSingleResult = document.getString("QC单行审结果");
		DSMongoQtypeReader qtypeReader = (DSMongoQtypeReader)getMultiQueryReaders().get(QSTABLE_READER);
		DSMongoReader dsXiYan = qtypeReader.getQtypeReader(document.get("Q表类型").toString());
		BsonDocument updateFeedbackDoc = new BsonDocument();
		if (qdcSingleResult != null && !qdcSingleResult.isEmpty()){
			qdcSingleResult = qdcSingleResult.trim();
			if(!qdcSingleResult.equalsIgnoreCase("Y")){
				updateFeedbackDoc.put("最终-吸烟", new BsonString(qdcSingleResult));
			}
		}
		if (updateFeedbackDoc.size() > 0){
			// Only the first document with this OID is updated.
			BsonDocument queryDoc = new BsonDocument("OID", new BsonString(document.getString("OID")));
			dsXiYan.getDbConnection().getDbCollection().updateOne(queryDoc,  new Document("$set", updateFeedbackDoc));
		}
	}
	
	private void updateYinJiu(JSONObject document){
		String qdcSingleResult = document.getString("QC单行审结果");
		DSMongoQtypeReader qtypeReader = (DSMongoQtypeReader)getMultiQueryReaders().get(QSTABLE_READER);
		DSMongoReader dsYinJiu = qtypeReader.getQtypeReader(document.get("Q表类型").toString());
		BsonDocument updateFeedbackDoc = new BsonDocument();
		if (qdcSingleResult != null && !qdcSingleResult.isEmpty()){
			qdcSingleResult = qdcSingleResult.trim();
			if(!qdcSingleResult.equalsIgnoreCase("Y")){
				updateFeedbackDoc.put("最终-饮酒", new BsonString(qdcSingleResult));
			}
		}
		if (updateFeedbackDoc.size() > 0){
			BsonDocument queryDoc = new BsonDocument("OID", new BsonString(document.getString("OID")));
			dsYinJiu.getDbConnection().getDbCollection().updateOne(queryDoc,  new Document("$set", updateFeedbackDoc));
		}
	}
	
	private void updateXingBie(JSONObject document){
		String qdcSingleResult = document.getString("QC单行审结果");
		DSMongoQtypeReader qtypeReader = (DSMongoQtypeReader)getMultiQueryReaders().get(QSTABLE_READER);
		DSMongoReader dsXingBie = qtypeReader.getQtypeReader(document.get("Q表类型").toString());
		BsonDocument updateFeedbackDoc = new BsonDocument();
		if (qdcSingleResult != null && !qdcSingleResult.isEmpty()){
			qdcSingleResult = qdcSingleResult.trim();
			if(!qdcSingleResult.equalsIgnoreCase("Y")){
				updateFeedbackDoc.put("最终-性别", new BsonString(qdcSingleResult));
			}
		}
		if (updateFeedbackDoc.size() > 0){
			BsonDocument queryDoc = new BsonDocument("OID", new BsonString(document.getString("OID")));
			dsXingBie.getDbConnection().getDbCollection().updateOne(queryDoc,  new Document("$set", updateFeedbackDoc));
		}
	}
	
	
	/**
	 * Timestamp rows are matched by RID and updated with updateMany, like birth year.
	 */
	private void updateRecordTimestamp(JSONObject document) {
		String qdcSingleResult = document.getString("QC单行审结果");
		DSMongoQtypeReader qtypeReader = (DSMongoQtypeReader)getMultiQueryReaders().get(QSTABLE_READER);
		DSMongoReader dsRecordTimestamp = qtypeReader.getQtypeReader(document.get("Q表类型").toString());
		Document updateFinalTimestamp = new Document();
		if (qdcSingleResult != null && !qdcSingleResult.isEmpty()){
			qdcSingleResult = qdcSingleResult.trim();
			boolean updateToQ0Code = false;
			// A value of exactly 19 characters, the length of the yyyy-MM-dd HH:mm:ss pattern, is
			// stored as the final timestamp without being parsed; any other length except "Y" is
			// ignored.
			if (qdcSingleResult.length() == 19){
				updateFinalTimestamp.put("最终-记录时间戳", new BsonString(qdcSingleResult));
				updateToQ0Code = true;
			}
			else if (qdcSingleResult.equalsIgnoreCase("Y")){
				updateToQ0Code = true;
			}
			if (updateToQ0Code){
				updateFinalTimestamp.put("QCCode", new BsonString("Q0"));
			}
		}
		if (updateFinalTimestamp.size() > 0){
			BsonDocument queryDoc = new BsonDocument("RID", new BsonString(document.getString("RID")));
			dsRecordTimestamp.getDbConnection().getDbCollection().updateMany(queryDoc,  new Document("$set", updateFinalTimestamp));
		}
	}
	
	/**
	 * Marital status is matched by RID with updateMany, and QCCode is not set here.
	 */
	private void updateMarriages(JSONObject document){
		String qdcSingleResult = document.getString("QC单行审结果");
		DSMongoQtypeReader qtypeReader = (DSMongoQtypeReader)getMultiQueryReaders().get(QSTABLE_READER);
		DSMongoReader dsMarriage = qtypeReader.getQtypeReader(document.get("Q表类型").toString());
		Document updateFinalMarriages = new Document();
		if (qdcSingleResult != null && !qdcSingleResult.isEmpty()){
			qdcSingleResult = qdcSingleResult.trim();
			// Only these exact values are written; anything else, including "Y", produces no
			// update.
			String[] cRange = {"未婚","已婚","丧偶","离婚","未提及","未说明的婚姻状况"};//保证表的一致性
			boolean legal = false;
			for(int i = 0; i < cRange.length; i ++){
				if (qdcSingleResult.equals(cRange[i])){
					legal = true;
					break;
				}
			}
			if (legal){
				updateFinalMarriages.put("最终-婚姻状况", new BsonString(qdcSingleResult));
			}
		}
		if (updateFinalMarriages.size() > 0){
			BsonDocument queryDoc = new BsonDocument("RID", new BsonString(document.getString("RID")));
			dsMarriage.getDbConnection().getDbCollection().updateMany(queryDoc,  new Document("$set", updateFinalMarriages));
		}
	}

	/**
	 * Every path returns null; the work is done only through the database updates made along the
	 * way.
	 */
	public JSONObject preprocess(JSONObject object) {
		JSONObject document = object;
		
		// Empty records and records without an OID are dropped before any type check.
		if (object.size() == 0){
			return null;
		}
		
		if (!document.containsKey("OID")){
			logger.info("不存在OID: " + object);
			return null;
		}
		
		// getString converts whatever value is stored into a string, so the comparisons below are
		// string equality.
		Object otableType = object.getString("Q表类型");
		if (otableType == null || otableType.equals("")){
			logger.log(Level.INFO, "该条数据没Q表类型 －> object: " + object );
			return null;
		}
		// Types are compared exactly and case-sensitively; only the listed QDO types cause a
		// database write.
		if (otableType.equals("QDO出生年")){
			updateBirthYear(object);
		} else if (otableType.equals("QDO地址")){
			updateAddress(object);
		} else if (otableType.equals("QDO吸烟")){
			updateXiYan(document);
		} else if (otableType.equals("QDO饮酒")){
			updateYinJiu(document);
		} else if (otableType.equals("QDO性别")){
			updateXingBie(document);
		} else if (otableType.equals("QDO婚姻状况")){
			updateMarriages(document);
		}else if (otableType.equals("QDO记录时间戳")){//QC单行审结果既有审结果又有标准化结果
			updateRecordTimestamp(document);
		}
		else if(otableType.equals("QDI诊断") || otableType.equals("QSY症状")){
			//这两类不做更新，也不记录日志
		}else{
			// Unknown types are logged and skipped without error.
			logger.log(Level.INFO, "尚不支持的类型: " + otableType );
		}
		
		return null;
	}
	
	
	public void initialize() {
	}
	
	
	private void setFinalBirthYear(JSONObject document){
		document.put("最终-出生年", document.get("出生年"));
	}
	
	private void setFinalAddress(JSONObject document){
		document.put("最终-地址值", document.get("地址值"));
		
	}
	
	private void setFinalXiYan(JSONObject document){
		document.put("最终-吸烟", document.get("吸烟"));
		
	}
	
	private void setFinalYinJiu(JSONObject document){
		document.put("最终-饮酒", document.get("饮酒"));
		
	}

	private void setFinalXingBie(JSONObject document){
		document.put("最终-性别", document.get("性别"));
		
	}


	private void setFinalTimestamp(JSONObject document) {
		document.put("最终-记录时间戳", document.get("记录时间戳"));
	}

	
	private void setFinalMarriages(JSONObject document){
		document.put("最终-婚姻状况", document.get("婚姻状况"));
	}
	
	private void setFinalDrugs(JSONObject document){
		document.put("最终-用药名称", document.get("用药名称"));
		document.put("最终-用药时间", document.get("用药时间"));
		document.put("最终-用药剂量", document.get("用药剂量"));
		document.put("最终-用药频次", document.get("用药频次"));
		document.put("最终-用药方式", document.get("用药方式"));
	}
	
	/**
	 * The unit falls back to "未提及" when the key is absent, but a key that is present with a null
	 * value is copied as null.
	 */
	private void setFinalTest(JSONObject document){
		document.put("最终-标准化验名", document.get("标准化验名"));
		document.put("最终-化验结果", document.get("化验结果"));
		if (document.containsKey("标准化验单位")){
			document.put("最终-标准化验单位", document.get("标准化验单位"));
		}else{
			document.put("最终-标准化验单位", "未提及");
		}
		document.put("最终-化验时间", document.get("化验时间"));
	}
	
	private void setFinalDiag(JSONObject document){
		document.put("最终-诊断名称", document.get("诊断名称"));
		document.put("最终-诊断时间", document.get("诊断时间"));
		document.put("最终-有无诊断", document.get("有无诊断"));
	}
	
	private void setFinalSymptom(JSONObject document){
		// Symptom description and body-part description are copied into the standard-name final
		// fields.
		document.put("最终-功能/形态标准名称", document.get("症状描述"));
		document.put("最终-部位中心词标准名称", document.get("部位描述"));
	}

}
