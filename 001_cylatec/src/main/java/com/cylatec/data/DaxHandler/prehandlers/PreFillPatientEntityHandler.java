/*
 * Each record with a PID is handled in three steps. First, the first patient document with that
 * PID is read through the query reader. Next, each configured title whose value on the record
 * HQTools.isNoSay accepts is filled from the mapped patient field. Finally, the filled values are
 * written with $set to the record's own document through the main reader. Records with a PID are
 * not passed on, because preprocess returns null after the write. Each of the two connections is
 * resolved lazily, once.
 */
package com.cylatec.data.DaxHandler.prehandlers;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.client.MongoCursor;
import com.cylatec.data.DaX.ds.mongo.MDBConnection;
import com.cylatec.data.DaX.preprocess.AbsPreprocessHandler;
import com.cylatec.data.DaX.reader.DSMongoReader;
import com.cylatec.data.DaxHandler.tools.HQTools;

import org.bson.Document;
import org.bson.types.ObjectId;

/**
 * @类功能说明：字段如果为空，则从his库中获取患者对应字段填补
 */
public class PreFillPatientEntityHandler extends AbsPreprocessHandler {
	
	/**
	 * Record field names to fill; when neither 'titles' nor 'title' is given, this holds the
	 * single entry '出生年'.
	 */
	private JSONArray mTitles;
	/**
	 * Maps a record title to the patient field it is copied from; titles absent from this map are
	 * never filled.
	 */
	private JSONObject mMapping;
	/**
	 * Set on the first update attempt, even when no reader is found, so the reader lookup is never
	 * repeated.
	 */
	private boolean mIsInitReader;
	private MDBConnection mReaderDBConnection;
	private boolean mIsInitQuery;
	private MDBConnection mQueryDBConnection;

	@Override
	public void setParams(JSONObject params) throws Exception {
		super.setParams(params);
		// The 'titles' array takes precedence over the single 'title' parameter.
		mTitles = params.getJSONArray("titles");
		if(mTitles==null) {
			String title = params.getString("title");
			if(HQTools.isEmpty(title)) {
				title = "出生年";
			}
			mTitles = new JSONArray();
			mTitles.add(title);
		}
		if(mTitles==null) {
			throw new Exception("参数title，titles不能同时为空");
		}
	}

	@Override
	public void initialize() {
		if(mTitles==null) {
			mTitles = new JSONArray();
			mTitles.add("出生年");
		}
		initMapping();
	}

	private void initMapping() {
		mMapping = new JSONObject();
		mMapping.put("出生年", "出生年");
	}

	@Override
	public JSONObject preprocess(JSONObject object) {
		if(object==null||object.isEmpty()) {
			return null;
		}
		String pid = object.getString("PID");
		if(pid==null) {
			System.out.println("没有PID");
			// Records without a PID are passed on unchanged, unlike records that go through the
			// update.
			return object;
		}
		JSONObject patient = findPatientByPid(pid);
		Document update = getUpdate(patient,object);
		updateDB(object,update);
		return null;
	}

	private Document getUpdate(JSONObject patient, JSONObject object) {
		if(patient==null) {
			return null;
		}
		Document update = new Document();
		for(int i = 0;i<mTitles.size();i++) {
			String title = mTitles.getString(i);
			String value = object.getString(title);
			// Example: with the default mapping, a record whose 出生年 value is accepted here gets
			// the patient's 出生年, provided the patient document has one.
			if(HQTools.isNoSay(value)) {
				String dbTitle = mMapping.getString(title);
				if(dbTitle!=null) {
					String entity = patient.getString(dbTitle);
					if(entity!=null) {
						update.put(title, entity);
					}
				}
			}
		}
		return update;
	}

	private JSONObject findPatientByPid(String pid) {
		// The flag is set before the reader check, so when there is no query reader every later
		// call returns null immediately.
		if(!mIsInitQuery) {
			mIsInitQuery = true;
			Object pReader = getQueryReader();
			if(pReader==null) {
				return null;
			}
			mQueryDBConnection = ((DSMongoReader)pReader).getDbConnection();
		}
		if(mQueryDBConnection==null) {
			return null;
		}
		Document document = new Document();
		document.append("PID", pid);
		MongoCursor<Document> docs = mQueryDBConnection.getDbCollection().find(document).iterator();
		if(docs.hasNext()) {
			String str = docs.next().toJson();
			return JSONObject.parseObject(str);
		}
		return null;
	}

	private void updateDB(JSONObject object, Document update) {
		if(update==null||update.isEmpty()) {
			return;
		}
		if(!mIsInitReader) {
			mIsInitReader = true;
			Object reader = getReader();
			if(reader==null) {
				return;
			}
			mReaderDBConnection = ((DSMongoReader)reader).getDbConnection();
		}
		if(mReaderDBConnection==null) {
			return;
		}
		Document filter = new Document();
		Object _id = object.get("_id");
		// An _id in extended-JSON form (an object with $oid) is turned back into an ObjectId, so
		// that the filter matches the stored id.
		if(_id instanceof JSONObject) {
			filter.append("_id", new ObjectId(((JSONObject) _id).getString("$oid")));
		} else {
			filter.append("_id", _id);
		}
		// Only the filled titles are set; the document's other fields are left as they are.
		mReaderDBConnection.getDbCollection().updateOne(filter, new Document("$set",update));
	}

}
