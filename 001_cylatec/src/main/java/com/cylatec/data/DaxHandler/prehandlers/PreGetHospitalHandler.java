/*
 * Fills a record's "医院" field. An existing value is kept, and otherwise "中心" is used. Failing
 * both, the hospital name is looked up by hospitalId in the "HospitalDB" reader's collection,
 * after first resolving hospitalId from "RID" through "RecordDB" when it is absent. Collections
 * are bound lazily on first need, and names are cached per instance in mHospitalNames.
 */
package com.cylatec.data.DaxHandler.prehandlers;

import com.alibaba.fastjson.JSONObject;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.cylatec.data.DaX.ds.mongo.MDBConnection;
import com.cylatec.data.DaX.preprocess.AbsPreprocessHandler;
import com.cylatec.data.DaX.reader.DSMongoReader;
import com.cylatec.data.DaxHandler.tools.HQTools;

import org.bson.Document;

public class PreGetHospitalHandler extends AbsPreprocessHandler{
	private MongoCollection<Document> mMongoCollectionRecord;
	private MongoCollection<Document> mMongoCollectionHospital;
	private FindIterable<Document> mFindable;
	private JSONObject mHospitalNames = new JSONObject();

	@Override
	public void initialize() {

	}

	@Override
	public JSONObject preprocess(JSONObject object) {
		
		String hospital = null;

		//数据中有医院字段，不需要计算
		if(!HQTools.isEmpty(object.getString("医院"))){
			return object;
		}
		hospital = object.getString("中心");

		//有中心字段就直接用作医院
		if(HQTools.isEmpty(hospital)){
			initHospitalCollection();

			//看看数据中有没有hospitalid的关键字眼，直接拿去查
			String hospitalId = object.getString("hospitalId");

			if(!HQTools.isEmpty(hospitalId)){
				hospital = GetHospital(hospitalId);
			}else{
				//没有hospitalId，先用RID查记录库得到hospitalId，再查医院
				initRecordCollection();
				String RID=object.getString("RID");
				hospitalId = GetHospitalId(RID);
				hospital = GetHospital(hospitalId);
			}
		}

		// Written even when every lookup failed, in which case the value is null.
		object.put("医院", hospital);
		return object;
	}

	/**
	 * Returns null when no "RecordDB" reader was available; otherwise the query has limit 1, so
	 * the loop reads at most one document.
	 */
	private String GetHospitalId(String RID){
		String hospitalId = null;

		if(mMongoCollectionRecord==null){
			return null;
		}
		
		Document query = new Document("_id",RID);
		mFindable = mMongoCollectionRecord.find(query).limit(1);
		MongoCursor<Document> docs = mFindable.iterator();
		while(docs.hasNext()){
			Document document = docs.next();
			hospitalId = document.getString("hospitalId");
		}
		return hospitalId;
	}

	private String GetHospital(String hospitalId){

		if(mMongoCollectionHospital==null){
			return null;
		}

		// A cached null reads the same as a miss, so failed ids are queried again on each call.
		String hospital = mHospitalNames.getString(hospitalId);

		if(hospital==null){

			Document query = new Document("_id", hospitalId);
			mFindable = mMongoCollectionHospital.find(query).limit(1);
			MongoCursor<Document> docs = mFindable.iterator();
			while(docs.hasNext()){
				Document document = docs.next();
				hospital = document.getString("name");
			}
			mHospitalNames.put(hospitalId, hospital);
		}

		return hospital;
	}

	private void initRecordCollection(){
		// A missing reader leaves the collection null, which makes the lookups return null instead
		// of throwing.
		if(mMongoCollectionRecord==null){
			DSMongoReader reader=(DSMongoReader) getMultiQueryReaders().get("RecordDB");
			if(reader==null){
				return;
			}
			MDBConnection connection = reader.getDbConnection();
			mMongoCollectionRecord = connection.getDbCollection();
		}
	
	}

	private void initHospitalCollection(){
		if(mMongoCollectionHospital==null){
			DSMongoReader reader=(DSMongoReader) getMultiQueryReaders().get("HospitalDB");
			if(reader==null){
				return;
			}
			MDBConnection connection = reader.getDbConnection();
			mMongoCollectionHospital = connection.getDbCollection();
		}

		
	}


}
