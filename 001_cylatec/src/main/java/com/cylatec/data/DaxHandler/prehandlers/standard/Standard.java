/*
 * Abstract base for the entity standardizers, with a factory that picks the subclass by entity
 * type. The caller calls setHandler, then initConfigData, which picks up an optional "writter"
 * Mongo collection, then standard once per source record, then onAllDocumentReadComplete. standard
 * builds the record-level fields and deletes earlier output for the same RID. It then asks start
 * for one document per kept entity and bulk-inserts them. mCount accumulates across all records
 * handled by one instance.
 */
package com.cylatec.data.DaxHandler.prehandlers.standard;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.client.MongoCollection;
import com.cylatec.data.DaX.preprocess.AbsPreprocessHandler;
import com.cylatec.data.DaX.reader.DSMongoReader;
import com.cylatec.data.DaxHandler.tools.HQTools;

import java.util.ArrayList;

import org.bson.Document;

public abstract class Standard {
	protected String mType;
	protected AbsPreprocessHandler mHandler;
	/**
	 * Null when no "writter" reader exists; standard then neither deletes nor inserts, although
	 * start still runs.
	 */
	protected MongoCollection<Document> mWritterMongoCollection;
	
	protected int mCount;
	
	/**
	 * Record type mapped to an array of paragraph titles whose entities are dropped; subclasses
	 * load it in their constructors.
	 */
	protected JSONObject mNoAnchors;
	
	public Standard(String type) {
		this.mType = type;
	}
	
	public void setHandler(AbsPreprocessHandler handler) {
		this.mHandler = handler;
	}
	
	public void initConfigData(JSONObject params) {
		// Needs setHandler first, because mHandler is dereferenced here.
		DSMongoReader writter = (DSMongoReader)this.mHandler.getMultiQueryReaders().get("writter");
		if(writter != null) {
			mWritterMongoCollection = writter.getDbConnection().getDbCollection();
		}
	}
	
	public JSONObject standard(JSONObject object) {
		// Records without "msdata" are skipped before anything is deleted.
		JSONObject msdata = object.getJSONObject("msdata");
		if(msdata == null) {
			return null;
		}
		String _id = null;
		Object oid = object.get("_id");
		// _id may arrive as an extended-JSON object {"$oid": ...} or as a plain value.
		if(oid instanceof JSONObject) {
			_id = ((JSONObject)oid).getString("$oid");
		} else {
			_id = oid.toString();
		}
		String rid = object.getString("recordid");
		// Deleting by RID before inserting means reprocessing a record replaces its earlier output
		// instead of duplicating it; this is skipped when rid is empty.
		if(mWritterMongoCollection != null && !HQTools.isEmpty(rid)) {
			mWritterMongoCollection.deleteMany(new Document("RID", rid));
		}
		String recordType = object.getString("recordType");
		JSONObject insert = new JSONObject();
		insert.put("科室", "风湿免疫科");
		insert.put("EID", _id);
		insert.put("RID", rid);
		insert.put("PID", object.getString("patientid"));
		// "hospital" takes priority; "hospitalId" is used only without it, and neither key is
		// written if both are empty.
		if(!HQTools.isEmpty(object.getString("hospital"))) {
			insert.put("医院", object.getString("hospital"));
		} else if(!HQTools.isEmpty(object.getString("hospitalId"))) {
			insert.put("hospitalId", object.getString("hospitalId"));
		}
		
		// getIntValue returns 0 for a missing field, so an absent or zero id falls back to
		// "ProjectName".
		if(object.getIntValue("projectProcessId") != 0) {
			insert.put("projectProcessId", object.getIntValue("projectProcessId"));
		} else {
			insert.put("ProjectName", object.getString("ProjectName"));
		}
		
		if(!HQTools.isEmpty(object.getString("SDS_Version"))) {
			insert.put("SDS_Version", object.getString("SDS_Version"));
		} else {
			insert.put("HDP_Version", object.getString("HDP_Version"));
		}
		ArrayList<Document> documents = start(recordType, msdata, insert);
		if(mWritterMongoCollection != null && documents.size() > 0) {
			this.mWritterMongoCollection.insertMany(documents);
		}
		// Returns null on every path; the result is the write to the collection.
		return null;
	}
	
	public abstract JSONObject calculate(JSONObject obj);
	
	public ArrayList<Document> start(String recordType, JSONObject msdata, JSONObject insert) {
		ArrayList<Document> documents = new ArrayList<Document>();
		JSONArray entities = msdata.getJSONArray(mType);
		if(entities == null) {
			return documents;
		}
		JSONArray anchors = null;
		if(mNoAnchors != null) {
			anchors = mNoAnchors.getJSONArray(recordType);
		}
		for(int i = 0; i < entities.size(); i ++) {
			mCount ++;
			JSONObject entity = entities.getJSONObject(i);
			// Without anchors every entity is kept.
			if(anchors == null || !checkTitleInArray(entity, anchors)) {
				JSONObject sd = calculate(entity);
				sd.putAll(insert);
				// EID "abc" with type "诊断" at index 0 becomes "abc_诊断_0".
				sd.put("EID", insert.get("EID") + "_" + this.mType + "_" + i);
				documents.add(new Document(sd));
			}
			
		}
		return documents;
	}
	
	protected void setDQCValue(JSONObject object, boolean needDQC) {
		object.put("需要DQC", needDQC);
	}
	
	public void onAllDocumentReadComplete() {
		System.out.println("共标准化 " + mCount + "条数据");
	}
	
	/**
	 * Returns true only when the entity has a non-empty "段落标题" found in the array. A null entity,
	 * a null array or an empty title all return false, so the entity is kept.
	 */
	protected boolean checkTitleInArray(JSONObject entity, JSONArray array) {
		if(entity == null) {
			return false;
		}
		if(array != null) {
			String title = entity.getString("段落标题");
			if(!HQTools.isEmpty(title)) {
				return array.contains(title);
			}
		}
		return false;
	}

	/**
	 * An empty or unknown type throws instead of returning null.
	 */
	public static Standard getInstance(String type) {
		if(HQTools.isEmpty(type)) {
			throw new RuntimeException("type不能为空");
		}
		if("用药".equals(type)) {
			return new StandYY(type);
		} else if("症状".equals(type)) {
			return new StandZZ(type);
		} else if("诊断".equals(type)) {
			return new StandZD(type);
		} else if("化验".equals(type)) {
			return new StandHY(type);
		}
		throw new RuntimeException("没有找到实体标准化类型:" + type);
	}
}
