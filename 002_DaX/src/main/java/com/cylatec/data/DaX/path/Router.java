/*
 * Holds one configured route: the source and target paths, key paths and their output names, an
 * optional update condition parsed to BSON, optional integer extras and an ordered chain of post
 * handlers. The writer, log writer, preloaded datasets and query reader are attached later through
 * setters. transdata pushes each value through the handler chain and passes the result with its
 * keys to the attached writer, so setDsWritter must be called before it.
 */
package com.cylatec.data.DaX.path;

import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.exceptions.ConfigException;
import com.cylatec.data.DaX.post.PostAtomHandler;
import com.cylatec.data.DaX.post.PostAtomHandlerManager;
import com.cylatec.data.DaX.preprocess.PreloadedData;
import com.cylatec.data.DaX.reader.DSReader;
import com.cylatec.data.DaX.writter.DSLogWritterAdapter;
import com.cylatec.data.DaX.writter.DSWritter;

import java.util.Hashtable;

import org.bson.BsonDocument;

public class Router {
	
	/**
	 * Integer settings from the "extra" object; each stays -1 when its key is absent.
	 */
	public static class Extra {
		public int intParam1 = -1;
		public int intParam2 = -1;
		public int intParam3 = -1;
	}

	private JsonPath fromPath;
	private JsonPath toPath;

	/**
	 * Each key path split on dots, so "a.b" becomes {"a","b"}; keysOrg keeps the unsplit text at
	 * the same index.
	 */
	private String keys[][];

	private String keysOrg[];

	/**
	 * Output name for each key; it equals keysOrg unless map_key gives the same number of names.
	 */
	private String mapKeys[];

	private PostAtomHandler postAtomHandlers[];
	
	/**
	 * Stays null when the route has no "extra" object.
	 */
	private Extra extra = null;

	private DSWritter dsWritter;
	
	private DSLogWritterAdapter logDsWritter;

	protected Hashtable<String, PreloadedData> preLoadedDatas;
	
	private BsonDocument updateCondition = null;

	private DSReader queryReader;


	public JSONObject routeConfig;

	public boolean regex = false;

	/**
	 * Route with no config: toPath is the empty path meaning the current node, while fromPath and
	 * the key and handler arrays stay null.
	 */
	public Router() {
		try {
			this.toPath = JsonPathParser.parse("");
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public Router(JSONObject routeConfig) throws Exception {
		this.routeConfig = routeConfig;

		regex = routeConfig.getBooleanValue("regex");

		fromPath = JsonPathParser.parse(routeConfig.getString("from_path"));

		toPath = JsonPathParser.parse(routeConfig.getString("to_path"));
		
		if (routeConfig.containsKey("update_condition")) {
			updateCondition = BsonDocument.parse(routeConfig.getJSONObject("update_condition").toJSONString());
		}

		// A missing key array gives zero keys, so the loop never reads the absent array.
		int keySize = routeConfig.getJSONArray("key") == null ? 0 : routeConfig.getJSONArray("key").size();
		this.keys = new String[keySize][];
		this.keysOrg = new String[this.keys.length];
		for (int i = 0; i < this.keys.length; i++) {
			String ks = routeConfig.getJSONArray("key").getString(i);
			this.keysOrg[i] = ks;
			this.keys[i] = ks.split("\\.");
		}

		// A "mapkey" entry is rejected so that the misspelled key cannot be ignored without
		// notice.
		if (routeConfig.getJSONArray("mapkey") != null) {
			throw new RuntimeException("Opss...你犯错啦，把map_key写成了:mapkey!!!");
		}
		this.mapKeys = new String[this.keysOrg.length];
		System.arraycopy(this.keysOrg, 0, this.mapKeys, 0, this.keysOrg.length);
		if (routeConfig.getJSONArray("map_key") != null && routeConfig.getJSONArray("map_key").size() != 0) {
			if (routeConfig.getJSONArray("map_key").size() != this.keys.length)
				throw new RuntimeException("map_key的个数必须和keys的数目一致!");
			for (int i = 0; i < routeConfig.getJSONArray("map_key").size(); i++) {
				this.mapKeys[i] = routeConfig.getJSONArray("map_key").getString(i);
			}
		}

		// Handlers come from "handler" or "handlers". A missing array throws inside its try and
		// keeps the earlier result, so "handlers" wins when both exist, and neither gives an empty
		// chain.
		Object[] handlerConfig = new Object[0];
		try {
			handlerConfig = new Object[routeConfig.getJSONArray("handler").size()];
			for (int i = 0; i < handlerConfig.length; i++) {
				handlerConfig[i] = routeConfig.getJSONArray("handler").get(i);
			}
		}
		catch (Exception e) {
		}
		try {
			handlerConfig = new Object[routeConfig.getJSONArray("handlers").size()];
			for (int i = 0; i < handlerConfig.length; i++) {
				handlerConfig[i] = routeConfig.getJSONArray("handlers").get(i);
			}
		}
		catch (Exception e) {
		}
		this.postAtomHandlers = new PostAtomHandler[handlerConfig.length];
		for (int i = 0; i < handlerConfig.length; i++) {
			// A string names a handler; for an object, its first key names the handler and that
			// key's value becomes its parameters, so {"h":{"n":1}} creates "h" with {"n":1}.
			if (handlerConfig[i] instanceof String) {
				this.postAtomHandlers[i] = PostAtomHandlerManager.getInstance().createPostHandler((String) handlerConfig[i]);
			}
			else {
				this.postAtomHandlers[i] = PostAtomHandlerManager.getInstance()
						.createPostHandler(((JSONObject) handlerConfig[i]).keySet().iterator().next());
			}
			// A name that the manager cannot create stops the route with a config error naming the
			// entry.
			if (this.postAtomHandlers[i] == null) {
				throw new ConfigException(handlerConfig[i].toString());
			}
			if (handlerConfig[i] instanceof JSONObject) {
				JSONObject config = (JSONObject) handlerConfig[i];
				this.postAtomHandlers[i].setParams(config.getJSONObject(config.keySet().iterator().next()));
			}
		}

		JSONObject extraObj = routeConfig.getJSONObject("extra");
		if (extraObj != null) {
			extra = new Extra();
			if (extraObj.containsKey("int_param1")) {
				extra.intParam1 = extraObj.getIntValue("int_param1");
			}
			if (extraObj.containsKey("int_param2")) {
				extra.intParam2 = extraObj.getIntValue("int_param2");
			}
			if (extraObj.containsKey("int_param3")) {
				extra.intParam3 = extraObj.getIntValue("int_param3");
			}
		}
	}
	
	public BsonDocument getUpdateCondition() {
		return updateCondition;
	}
	

	public void setLogDsWritter(DSLogWritterAdapter logDsWritter) {
		this.logDsWritter = logDsWritter;
	}
	
	public DSLogWritterAdapter getLogDsWritter() {
		return logDsWritter;
	}

	public void setDsWritter(DSWritter dsWritter) {
		this.dsWritter = dsWritter;
	}

	public void setPreLoadedDatas(Hashtable<String, PreloadedData> preLoadedDatas) {
		this.preLoadedDatas = preLoadedDatas;
	}

	public Hashtable<String, PreloadedData> getPreLoadedDatas() {
		return preLoadedDatas;
	}

	public DSWritter getDsWritter() {
		return dsWritter;
	}
	
	public void setQueryReader(DSReader queryReader) {
		this.queryReader = queryReader;
	}
	public DSReader getQueryReader() {
		return this.queryReader;
	}

	public JsonPath getFromPath() {
		return fromPath;
	}

	public JsonPath getToPath() {
		return toPath;
	}

	public String[][] getKeys() {
		return keys;
	}

	public String[] getKeysOrg() {
		return keysOrg;
	}

	public String[] getMapKeys() {
		return mapKeys;
	}

	public PostAtomHandler[] getPostAtomHandlers() {
		return postAtomHandlers;
	}
	
	public Extra getExtra() {
		return extra;
	}

	@Override
	public String toString() {
		return "fromPath: " + fromPath + ", toPath: " + toPath;
	}

	public void transdata(Hashtable<String, Object> keys, Object data) {
		// Arrays are flattened recursively, so each element is transformed and written on its own
		// with the same keys.
		if (data instanceof Object[]) {
			Object[] rs = (Object[]) data;
			for (int i = 0; i < rs.length; i++) {
				transdata(keys, rs[i]);
			}
		}
		else {
			Object dat = data;
			// Handlers run in order, each on the previous result; while the value is null,
			// handlers whose nullable() is false are skipped and the null passes on.
			for (int i = 0; i < postAtomHandlers.length; i++) {
				if (dat == null && !postAtomHandlers[i].nullable())
					continue;
				dat = postAtomHandlers[i].handle(dat, this);
			}
			// The final value, which may be null, is written with the keys and this route.
			dsWritter.writeAtomData(keys, dat, this);
		}
	}

}
