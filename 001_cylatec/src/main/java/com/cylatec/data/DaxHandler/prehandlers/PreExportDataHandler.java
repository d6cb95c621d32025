/*
 * Enriches each incoming record with one field taken from a MongoDB document. On the first
 * preprocess call it resolves the collection behind the 'hisprodb' multi-query reader. After that,
 * each record's RID is looked up and the field named by the 'key' parameter is copied onto the
 * record when it has a value. The record is returned even when nothing is found. initialize fills
 * two lists used by the protected helpers, which search the '个人史' entries of info.formattedText
 * for any resident phrase and report a boolean.
 */
package com.cylatec.data.DaxHandler.prehandlers;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.cylatec.data.DaX.ds.mongo.MDBConnection;
import com.cylatec.data.DaX.preprocess.AbsPreprocessHandler;
import com.cylatec.data.DaX.reader.DSMongoReader;
import com.cylatec.data.DaxHandler.tools.HQTools;

import java.util.ArrayList;

import org.bson.Document;

public class PreExportDataHandler extends AbsPreprocessHandler{
	
	/**
	 * Collection from the 'hisprodb' reader's connection; it stays null until the first preprocess
	 * call, so the lookup helpers depend on that call having happened.
	 */
	protected MongoCollection<Document> mRecordMongoCollection;
	private ArrayList<String> mGRSKeys; //常住人口关键字
	private ArrayList<String> mKeys;
	private JSONObject mDatas;
	/**
	 * Starts true so that preprocess resolves the collection exactly once, on its first call.
	 */
	private boolean mIsInitDBConnection;
	/**
	 * Name of the field that is read from the matched document and written onto the record under
	 * the same name; it comes from the 'key' parameter.
	 */
	private String mKey;
	
	public PreExportDataHandler() {
		mGRSKeys = new ArrayList<String>();
		mKeys = new ArrayList<String>();
		mIsInitDBConnection = true;
	}

	@Override
	public void setParams(JSONObject params) throws Exception {
		super.setParams(params);
		
		mKey = params.getString("key");
		System.out.println("sb");
	}

	@Override
	public void initialize() {
		
		// A '个人史' value counts as a match when it contains any one of these phrases anywhere in
		// its text, because matching uses substring containment.
		String[] grsks = new String[]{"久居本地","生于本地","未久居外地","未久居异地","久居当地"};
		for(String k:grsks){
			mGRSKeys.add(k);
		}
		// Record types used in the $in filter of isHaveGRSMD2.
		mKeys.add("入院记录");
		mKeys.add("出院记录");
	}

	@Override
	public JSONObject preprocess(JSONObject object) {
		if(mIsInitDBConnection){
			mIsInitDBConnection =false;
			initCollection();
		}
		getDataByKey(object);
		return object;
	}
	protected void getDataByKey(JSONObject object) {
		// This is checked per record rather than in setParams, so a missing 'key' only surfaces
		// once a record arrives.
		if(mKey == null)
			throw new RuntimeException("参数'key'不能为空");
		String RID = object.getString("RID");
		// Records without an RID pass through unchanged.
		if(HQTools.isEmpty(RID))
			return;
		
		Document query = new Document("RID",RID);
		
		// Only the first document with this RID is read; any others are ignored.
		MongoCursor<Document> docs = mRecordMongoCollection.find(query).limit(1).iterator();
		if(docs.hasNext()){
			Document doc = docs.next();
			String value = doc.getString(mKey);
			// Values that HQTools.isEmpty rejects are not copied, so whatever the record already
			// holds under that key is kept.
			if(!HQTools.isEmpty(value))
				object.put(mKey, value);
		}
		}

	/**
	 * Writes the resident flag under '是否久居本地'; a record with an empty PID gets no such field.
	 */
	protected void initIsGRS(JSONObject object) {
		String PID = object.getString("PID");
		if(HQTools.isEmpty(PID))
			return;
		boolean isLocalResident = isHaveGRSMD(PID);
		object.put("是否久居本地", isLocalResident);
	}

	private void initCollection(){
		// Throws when no 'hisprodb' reader is configured, which aborts the first preprocess call.
		DSMongoReader hisprodb = (DSMongoReader) getMultiQueryReaders().get("hisprodb");
		if(hisprodb == null){
			throw new RuntimeException("hisprodb不能为空");
		}
		MDBConnection connection = hisprodb.getDbConnection();
		mRecordMongoCollection = connection.getDbCollection();
	}
	private boolean isHaveGRSMD(String pid){           //grs常住人口
		// The patient's entries come from mDatas, keyed by PID; when there is no entry, the result
		// is false.
		JSONArray list = mDatas.getJSONArray(pid);
		if(list == null)
			return false;
		for(int i = 0 ; i < list.size() ; i++){
			JSONObject obj = list.getJSONObject(i);
			String rid = obj.getString("RID");
			if(HQTools.isEmpty(rid))
				continue;
			// Each RID is matched against _id, and the query also requires a '个人史' key, so
			// documents without that section are never returned.
			Document query = new Document("_id",rid);
			query.append("info.formattedText.key", "个人史");
			MongoCursor<Document> docs = mRecordMongoCollection.find(query).limit(1).iterator();
			while(docs.hasNext()){
				Document doc = docs.next();
				Document info = (Document) doc.get("info");
				ArrayList<Document> formatted = (ArrayList<Document>) info.get("formattedText");
				if(formatted == null)
					continue;
				for(Document d:formatted){
					String key = d.getString("key");
					if("个人史".equals(key)){
						String value = d.getString("value");
						for(String md : mGRSKeys)
							if(value.contains(md))
								return true;
					}
				}
			}
		}
		return false;
	}
	
	
	/**
	 * Searches by patientId across every record whose recordType is in mKeys, scanning all
	 * matching documents rather than one per RID, and returns true at the first phrase found.
	 */
	protected boolean isHaveGRSMD2(String pid) {
		Document query = new Document("patientId", pid);
		query.append("recordType", new Document("$in",mKeys));
		query.append("info.formattedText.key", "个人史");
		MongoCursor<Document> docs = mRecordMongoCollection.find(query).iterator();
		while(docs.hasNext()){
			Document doc = docs.next();
			Document info = (Document) doc.get("info");
			ArrayList<Document> formatted = (ArrayList<Document>) info.get("formattedText");
			if(formatted == null)
				continue;
			for(Document d:formatted){
				String key = d.getString("key");
				if("个人史".equals(key)){
					String value = d.getString("value");
					for(String md : mGRSKeys)
						if(value.contains(md))
							return true;
				}
			}
		}
		return false;
	}
	
}
