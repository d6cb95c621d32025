/*
 * Adds two database-backed paths to the rule checks, both using MongoDB when the pre-handler's
 * readers are Mongo readers. getGroup fetches a record's group by the value of the first group
 * type, caches it as a nested tree built by makeGroup, and walks that tree with the remaining
 * group types. checkInDB compares a record against reference entries for a key; these come from
 * findDataFromDB, which subclasses override, and each key is looked up only once. When the main
 * reader is not a Mongo reader, getGroup falls back to the inherited grouping.
 */
package com.cylatec.data.DaxHandler.check.rule;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.client.MongoCursor;
import com.cylatec.data.DaX.ds.mongo.MDBConnection;
import com.cylatec.data.DaX.reader.DSMongoReader;
import com.cylatec.data.DaX.reader.DSReader;

import java.util.ArrayList;

import org.bson.Document;

public class CheckRuleDB extends CheckRule {

	@Override
	public JSONArray getGroup(ArrayList<String> groupTypes, JSONObject object) {

		// Reader detection runs only once; mGroup is created only when a Mongo connection is
		// found.
		if (!mIsCheckedReader && mDBConnection == null) {
			mIsCheckedReader = true;
			DSReader reader = mPreHandler.getReader();
			if (reader instanceof DSMongoReader) {
				mGroup = new JSONObject();
				mDBConnection = ((DSMongoReader) reader).getDbConnection();
			}
		}
		if (mDBConnection == null) {
			return super.getGroup(groupTypes, object);
		}

		// The first group type selects the database query and the cache key. Middle types walk
		// nested objects, and the last names the array; with groupTypes [RID, 记录类型], the records
		// sharing the RID are returned for this record's type. With only one group type the loop
		// never runs, and an empty array is returned.
		String key = groupTypes.get(0);
		String value = object.getString(key);
		JSONObject group = mGroup.getJSONObject(value);
		if (group == null) {

			// Once more than 50 keys are cached, the 25 oldest are dropped. Because i is
			// incremented and then decremented it stays 0, so each pass removes the current head;
			// 51 keys become 26, then 27 after this add.
			if (mKeys.size() > 50) {
				int count = 0;
				for (int i = 0; i < 25; i++, i--) {
					String k = mKeys.get(i);
					mGroup.remove(k);
					mKeys.remove(i);
					if (++count == 25) {
						break;
					}
				}
			}
			mKeys.add(value);

			JSONArray datas = getDataFromDB(key, value);
			group = makeGroup(datas, groupTypes);
			mGroup.put(value, group);
		}

		JSONArray array = new JSONArray();
		int len = groupTypes.size();
		for (int i = 1; i < len; i++) {
			String typeName = groupTypes.get(i);
			String type = object.getString(typeName);
			type = getTypeName(typeName, type);

			if (i == len - 1) {
				array = group.getJSONArray(type);
				if (array == null) {
					array = new JSONArray();
				}
				return array;
			}

			group = group.getJSONObject(type);
			if (group == null) {
				return new JSONArray();
			}
		}

		return array;
	}

	private ArrayList<String> mKeys = new ArrayList<>();

	private JSONObject mGroup;
	private boolean mIsCheckedReader;
	private MDBConnection mDBConnection;

	private JSONArray getDataFromDB(String key, String value) {
		JSONArray group = new JSONArray();
		if (mDBConnection != null) {
			Document document = new Document();
			document.append(key, value);

			MongoCursor<Document> docs = mDBConnection.getDbCollection().find(document).iterator();
			while (docs.hasNext()) {
				String str = docs.next().toJson();
				JSONObject object = JSONObject.parseObject(str);
				// The full-context field is dropped before caching, and fullObject lets a subclass
				// derive fields on every fetched record.
				object.remove("锚点区域上下全文");
				fullObject(object);
				group.add(object);
			}
		}

		return group;
	}

	/**
	 * Builds a nested tree from the records: group types 1 to n-2 descend through checkGroup, and
	 * the last type names the array each record is added to; type 0 is not used here because it
	 * already selected the query.
	 */
	protected JSONObject makeGroup(JSONArray list, ArrayList<String> types) {

		JSONObject json = new JSONObject();

		for (int i = 0; i < list.size(); i++) {
			JSONObject obj = list.getJSONObject(i);
			JSONObject group = json;
			int len = types.size();
			for (int j = 1; j < len; j++) {
				if (j == len - 1) {
					String typeName = types.get(j);
					String aryName = obj.getString(typeName);
					aryName = getTypeName(typeName, aryName);
					JSONArray array = group.getJSONArray(aryName);
					if (array == null) {
						array = new JSONArray();
						group.put(aryName, array);
					}
					array.add(obj);
					continue;
				}

				group = checkGroup(obj, types.get(j), group);
			}
		}

		return json;
	}

	@Override
	public int checkInDB(String keyName, JSONArray checks, JSONObject obj) {
		if (isNull(keyName) || checks == null || checks.size() == 0 || obj == null) {
			return 0;
		}
		if (isNoSay(keyName)) {
			return 0;
		}

		JSONArray array = getTypeArray(keyName);
		if (array == null || array.size() == 0) {
			return 0;
		}

		for (int i = 0; i < array.size(); i++) {
			JSONObject json = array.getJSONObject(i);
			int count = 0;
			for (int j = 0; j < checks.size(); j++) {
				String title = checks.getString(j);
				String name = json.getString(title);
				String atcValue = obj.getString(title);
				// Both missing counts as a match. An empty entry value is compared as "未提及", and a
				// missing record value as "".
				if (name == null && atcValue == null) {
					count++;
					continue;
				}
				if (isNull(name)) {
					name = "未提及";
				}
				if (atcValue == null) {
					atcValue = "";
				}
				if (atcValue.equals(name)) {
					count++;
				}
			}
			if (count == checks.size()) {
				return 2;
			}
		}
		return 1;
	}

	protected JSONObject mTypeObject = new JSONObject();

	/**
	 * 从数据库中获取数据
	 */
	private JSONArray getTypeArray(String key) {
		// Empty results are cached too, so each key reaches the database at most once.
		JSONArray searchDatas = mTypeObject.getJSONArray(key);
		if (searchDatas == null) {
			searchDatas = searchDataFormDB(key);
			mTypeObject.put(key, searchDatas);
		}
		return searchDatas;
	}

	protected MDBConnection mMGDBConnection;

	/**
	 * This uses the query reader, not the main reader used for grouping, and casts it to a Mongo
	 * reader.
	 */
	protected void initDBConnection() {
		if (mMGDBConnection == null) {
			Object pReader = mPreHandler.getQueryReader();
			if (pReader == null) {
				return;
			}
			mMGDBConnection = ((DSMongoReader) pReader).getDbConnection();
		}
	}

	protected JSONArray searchDataFormDB(String key) {

		initDBConnection();

		if (mMGDBConnection == null) {
			return new JSONArray();
		}

		return findDataFromDB(key);
	}

	/**
	 * 从数据库中取得数据
	 */
	protected JSONArray findDataFromDB(String key) {

		// The base class has no reference data, so checkInDB returns 0 here until a subclass
		// overrides this.
		return new JSONArray();
	}

}
