/*
 * Base class for row checkers: setParams reads the column to inspect and where to write the
 * verdict, and check then reads that column, asks getCheckResult for a status and writes it back
 * into the same row. Subclasses supply the status by overriding getCheckResult, and may override
 * fullObject, getGroup(JSONObject) and checkInDB. The remaining helpers read every row from the
 * preprocess handler's reader and build nested groupings, keyed by normalized field values, which
 * are cached in mPreDataMap. setPreHandler must therefore be called before any grouping or
 * document lookup.
 */
package com.cylatec.data.DaxHandler.check;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.dispatch.DataDispatcher;
import com.cylatec.data.DaX.path.JsonPath;
import com.cylatec.data.DaX.path.JsonPathParser;
import com.cylatec.data.DaX.preprocess.AbsPreprocessHandler;
import com.cylatec.data.DaX.preprocess.PreloadedData;
import com.cylatec.data.DaX.reader.DSReader;
import com.cylatec.data.DaX.utils.FileHelper;
import com.cylatec.data.DaxHandler.tools.JSONHelper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class CheckData implements CheckDataInfterface {
	protected boolean mIsOnlyCode;
	protected String mTitle;
	protected String mResultName;
	protected JSONArray mResultNames;
	protected AbsPreprocessHandler mPreHandler; 
	/**
	 * Cache keyed by a group name, by "group_type", or by several type names joined with "_".
	 * Entries are built once and reused, so rows read later through the reader are not reflected.
	 */
	protected HashMap<String, JSONObject> mPreDataMap = new HashMap<>();

	/**
	 * 设置预处理对象
	 * @param handler
	 */
	public void setPreHandler(AbsPreprocessHandler handler) {
		mPreHandler = handler;
	}
	
	/**
	 * 传入参数
	 */
	@Override
	public void setParams(JSONObject params) throws Exception {
		// Null or empty params leave all earlier settings in place and raise no error.
		if (params == null || params.isEmpty()) {
			return;
		}
		Object title = params.getString("title");
		mResultName = params.getString("resultName");
		if (title == null) {
			throw new Exception("参数‘title’不能为空");
		}
		if (title instanceof String) {
			mTitle = (String)title;
		}
		
		// Fails only when title is the empty string and resultName is also null or empty.
		if ("".equals(mTitle) && isNull(mResultName)) {
			throw new Exception("参数‘title’和‘resultName’不能同时为空");
		}
		
		// An absent flag keeps the current value, which is false unless set earlier.
		Boolean isOnlyCode = params.getBoolean("isOnlyCode");
		if (isOnlyCode != null) {
			mIsOnlyCode = isOnlyCode;
		}
	}
	
	/**
	 * Accepts resultNames only when its size equals count; otherwise it throws, including when the
	 * array is missing.
	 */
	protected void checkResultName(JSONObject params, int count) throws Exception {
		mResultNames = params.getJSONArray("resultNames");
		if (mResultNames != null && mResultNames.size() == count) {
			return;
		}
		throw new Exception("如果参数'resultNames'不能为空且长度必须为2");
	}
	
	/**
	 * 检查数据
	 */
	@Override
	public JSONObject check(JSONObject object) {
		// Returns null for null or empty input; otherwise the row is changed in place and the same
		// instance is returned.
		if (object == null || object.isEmpty()) {
			return null;
		}
		checkData(object);
		return object;
	}
	
	/**
	 * 获取数据
	 * @param object
	 */
	public void checkData(JSONObject object) {
		// The title is used as a plain key here, not as a path.
		String target = getData(object, mTitle);
		String result = getCheckResult(target, object);
		setCheckResult(object, mTitle, result);
	}
	
	/**
	 * Subclass hook; the base version makes every row get an empty status.
	 */
	protected String getCheckResult(String target, JSONObject object) {
		return "";
	}
	
	protected String getData(JSONObject object, String path) {
		return object.getString(path);
	}
	
	protected Object getDataObject(JSONObject object, String path) {
		try {
			// Tries the value as a JsonPath resolved through the dispatcher; if parsing or
			// resolving throws, it falls back to a plain key lookup.
			JsonPath jpath = JsonPathParser.parse(path);
			return DataDispatcher.getDataFromPaths(jpath.getSections(), object);
		} catch (Exception e) {
			e.printStackTrace();
			return object.get(path);
		}
	}
	
	protected String getCheckHead(String head) {
		// resultName wins when set; otherwise a title of "X" yields the key "X状态", and with
		// neither the key is the empty string.
		if (mResultName != null) {
			return mResultName;
		}
		if (head != null) {
			return head + "状态";
		}
		return "";
	}
	
	protected void setCheckResult(JSONObject object, String head, String status) {
		object.put(getCheckHead(head), status);
	}
	
	protected void setResult(JSONObject object, String head, String status) {
		object.put(head, status);
	}
	
	public JSONObject getCheckParams(String name) {
		// Reads a JSON file from the classpath folder /checks and parses it.
		InputStream is = CheckData.class.getResourceAsStream("/checks/" + name);
		String str = FileHelper.readFile(is);
		return JSONObject.parseObject(str);
	}
	
	/**
	 * 获取预读取数据
	 * @param key
	 * @param group
	 * @param group2
	 * @return
	 */
	public JSONArray getData(String key, String group, String group2) {
		// Collects field group2 from each row stored under key in the group document; rows without
		// that field are skipped, and the result is an empty array, never null.
		JSONObject doc = getGroupDocument(group);
		JSONArray datas = new JSONArray();
		if (doc != null) {
			JSONArray ary = doc.getJSONArray(key);
			if (ary != null) {
				for (int i = 0; i < ary.size(); i++) {
					JSONObject obj = ary.getJSONObject(i);
					String v = obj.getString(group2);
					if (v != null) {
						datas.add(v);
					}
				}
			}
		}
		return datas;
	}
	
	/**
	 * 通过分组信息获取分组汇总信息
	 * @param group
	 * @return
	 */
	public JSONObject getGroupDocument(String group) {
		if (mPreDataMap == null) {
			mPreDataMap = new HashMap<String, JSONObject>();
		}
		JSONObject object = mPreDataMap.get(group);
		// A grouping that yields null is cached as an empty object, so the rows are not grouped
		// again on the next call.
		if (object == null) {
			JSONArray all = getAllDocument();
			object = JSONHelper.getGroupByType(all, group);
			if (object == null) {
				object = new JSONObject();
			}
			mPreDataMap.put(group, object);
		}
		return object;
	}
	
	/**
	 * 通过分组类型和名称获取所有数据行数组
	 * @param groupType
	 * @param name
	 * @return
	 */
	public JSONArray getGroup(String groupType, String name) {
		JSONObject group = getGroupDocument(groupType);
		// Missing names give an empty array rather than null.
		JSONArray ary = group.getJSONArray(name);
		if (ary == null) {
			ary = new JSONArray();
		}
		return ary;
	}
	
	/**
	 * 根据数据行获取应该所在的组信息，用在获取多类型时
	 * @param object
	 * @return
	 */
	public JSONArray getGroup(JSONObject object) {
		// The base version always reports no groups.
		return new JSONArray();
	}
	
	/**
	 * 通过数据类型数组获取某种类型的数据信息
	 * @param groupTypes
	 * @param object
	 * @return
	 */
	public JSONArray getGroupData(ArrayList<String> groupTypes, JSONObject object) {
		JSONArray list = new JSONArray();
		// The last entry names the field to extract and the rest form the grouping path; with
		// ["a","b","c"] the rows grouped by a then b are matched and each row's c value is added,
		// including nulls. An empty list throws IndexOutOfBoundsException.
		String typeName = groupTypes.get(groupTypes.size() -1);
		ArrayList<String> types = new ArrayList<>();
		for (int i = 0; i < groupTypes.size()-1; i++) {
			types.add(groupTypes.get(i));
		}
		JSONArray array = getGroup(types, object);
		for (int i = 0; i < array.size(); i++) {
			String data = array.getJSONObject(i).getString(typeName);
			list.add(data);
		}
		return list;
	}
	
	/**
	 * 通过组类型数组获取所有数组数据行
	 * @param groupTypes
	 * @param object
	 * @return
	 */
	public JSONArray getGroup(ArrayList<String> groupTypes, JSONObject object) {
		// Walks the cached nested grouping using this row's own values for each type; the last
		// level holds an array of rows.
		if (object == null) {
			return new JSONArray();
		}
		JSONObject group = createGroup(groupTypes);
		int len = groupTypes.size();
		for (int i = 0; i < len; i++) {
			String typeName = groupTypes.get(i);
			String type = object.getString(typeName);
			// Uses the same normalization as grouping so that the lookup keys match the stored
			// keys.
			type = getTypeName(typeName, type);
			if (i == len-1) {
				JSONArray array = group.getJSONArray(type);
				if (array == null) {
					array = new JSONArray();
				}
				return array;
			}
			String key = type == null? "":type;
			group = group.getJSONObject(key);
			if (group == null) {
				return new JSONArray();
			}
		}
		return new JSONArray();
	}
	
	/**
	 * The cache key joins the types with "_", for example ["a","b"] becomes "a_b"; the grouping is
	 * built only on the first request for that key.
	 */
	private JSONObject createGroup(ArrayList<String> groupTypes) {
		if (groupTypes == null) {
			return new JSONObject();
		}
		String type = "";
		for (int i = 0; i < groupTypes.size(); i++) {
			if (i != 0) {
				type += "_";
			}
			type += groupTypes.get(i);
		}
		JSONObject group = mPreDataMap.get(type);
		if (group != null) {
			return group;
		}
		group = new JSONObject();
		// The empty root goes into the cache before filling because craeteGroup fetches it back by
		// the same key.
		mPreDataMap.put(type, group);
		
		craeteGroup(group, groupTypes, type);
		return mPreDataMap.get(type);
	}
	
	/**
	 * 创建组
	 * @param group
	 * @param groupTypes
	 * @param type
	 */
	protected void craeteGroup(JSONObject group, ArrayList<String> groupTypes, String type) {
		// For every row, descends through one nested object per type except the last, creating
		// objects as needed, then appends the row to the array named by the last type's value;
		// with types ["a","b"], the row {a:"x", b:"y"} ends up in root["x"]["y"].
		JSONArray all = getAllDocument();
		
		for (int i = 0; i < all.size(); i++) {
			JSONObject obj = all.getJSONObject(i);
			fullObject(obj); //对数据进行处理，添加相关信息
			
			// Resets to the cached root for each row so that the descent starts from the top.
			group = mPreDataMap.get(type);
			int len = groupTypes.size();
			for (int j = 0; j < len; j++) {
				if (j == len-1) {
					String typeName = groupTypes.get(j);
					String aryName = obj.getString(typeName);
					aryName = getTypeName(typeName, aryName);
					JSONArray array = group.getJSONArray(aryName);
					if (array == null) {
						array = new JSONArray();
						group.put(aryName, array);
					}
					array.add(obj);
				} else {
					group = checkGroup(obj, groupTypes.get(j), group);
				}
			}
		}
	}
	
	/**
	 * 对每条数据进行一些处理，有需要可以重写，比如在时间字段里添加月份信息
	 * @param object
	 */
	protected void fullObject(JSONObject object) {
		
	}
	
	/**
	 * Null becomes the placeholder "未提及", so every row gets a key. For type names containing "时间",
	 * values longer than 10 characters keep only their first 10, so entries that differ only after
	 * that prefix share one group.
	 */
	protected String getTypeName(String typeName, String type) {
		if (type == null) {
			return "未提及";
		}
		if (typeName.contains("时间")) {
			int len = type.length();
			if (len > 10) {
				return type.substring(0, 10);
			}
		} 
		return type;
	}
	
	/**
	 * Returns the child object for this row's normalized value, creating and attaching it when
	 * absent.
	 */
	protected JSONObject checkGroup(JSONObject obj, String typeName, JSONObject parent) {
		String type = obj.getString(typeName);
		type = getTypeName(typeName, type);
		JSONObject group = parent.getJSONObject(type);
		if (group == null) {
			group = new JSONObject();
			parent.put(type, group);
		}
		return group;
	}
	
	/**
	 * 获取group里type所有数据行汇总，比如获取用药汇总后的数据源
	 * @param group
	 * @param type
	 * @return
	 */
	public JSONObject getGroupDocument(String group, String type) {
		if (mPreDataMap == null) {
			mPreDataMap = new HashMap<String, JSONObject>();
		}
		// The cache key is group and type joined by "_"; the result is stored again even when it
		// was already cached.
		String groupName = group + "_" + type;
		JSONObject object = mPreDataMap.get(groupName);
		if (object == null) {
			JSONObject json = getGroupDocument(group);
			object = JSONHelper.getGroupDocument(json, groupName, type);
		}
		mPreDataMap.put(groupName, object);
		return object;
	}
	
	public JSONArray getArray(String group, String gpValue, String type, String tValue, String target) {
		JSONObject gp = getGroupDocument(group);
		// Looks up within the cached group document via JSONHelper.
		return JSONHelper.getArray(gp, gpValue, type, tValue, target);
	}
	
	public JSONArray getArray(String title, String value, String target) {
		JSONArray all = getAllDocument();
		// Searches the full row set directly, without any grouping cache.
		return JSONHelper.getArray(all, title, value, target);
	}
	
	/**
	 * 获取所有数据
	 * @return
	 */
	public JSONArray getAllDocument() {
		// Throws NullPointerException if setPreHandler was never called.
		DSReader reader = mPreHandler.getReader();
		return reader.getAllDocument();
	}

	/**
	 * 获取预读取数据
	 * @param name
	 * @return
	 */
	public ArrayList<JSONObject> getPreLoadedData(String name) {
		// An unknown name gives a new empty list rather than null.
		PreloadedData data = mPreHandler.getPreLoadedDatas().get(name);
		if (data == null) {
			
			return new ArrayList<>();
		}
		return data.getData();
	}
	
	/**
	 * 查看DB中是否有该记录，有记录返回0
	 * @param keyName 查找的key name
	 * @param checks 保存查找值的json数组
	 * @param obj 要写入结果的json对象
	 * @return 返回0表示有记录，无需写入信息，1表示没记录需要写入信息
	 */
	public int checkInDB(String keyName, JSONArray checks, JSONObject obj) {
		// The base version always returns 0, which means a record exists and nothing is written.
		return 0;
	}
	
	protected boolean isNull(String target) {
		return target == null || "".equals(target);
	}
	
	protected boolean isNoSay(String target) {
		// Also treats the "未提及" placeholder from getTypeName as absent.
		return target == null || "".equals(target) || "未提及".equals(target);
	}
}
