/*
 * Performs the same in-memory, JavaScript-driven map-reduce as DSMongoMapReduce, but doMapReduce
 * is given an Iterable of BSON Documents instead of pulling them itself. Each Document is turned
 * into a JSONObject and passed to map, and emit folds values per key with reduce. An optional
 * finalize then rewrites each value. doMapReduce must run before nextDocument, because keyIterator
 * is only created there.
 */
package com.cylatec.data.DaX.reader;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.utils.script.JSScriptEngine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

import org.bson.Document;

public class DSMongoMapReduce2 {

	private String mapFunction;
	private String reduceFunction;
	/**
	 * Keyed by the JSON text of the emitted key; null keys, and keys that fail to serialize, share
	 * "null".
	 */
	private HashMap<String, Object> reduceResult;
	private JSScriptEngine engine = null;
	private ScriptObjectMirror jsReduce = null;
	private ScriptObjectMirror jsFromList = null;
	private ScriptObjectMirror jsfinal = null;
	private Iterator<String> keyIterator = null;

	public DSMongoMapReduce2(String map, String reduce) {
		this.mapFunction = map;
		this.reduceFunction = reduce;
		reduceResult = new HashMap<String, Object>();
		engine = new JSScriptEngine(false);
	}

	/**
	 * Folds values per key as they arrive: the first value is stored as is, and each later one
	 * runs reduce(keyText, [stored, new]).
	 */
	public void emit(Object key, Object value) {
		String kString = "null";
		if (key != null) {
			try {
				kString = engine.toJSON(key).toString();
			} catch (Exception e) {
			}
		}
		Object reducedValue = reduceResult.get(kString);
		if (reducedValue != null) {
			ArrayList<Object> arrayList = new ArrayList<Object>(2);
			arrayList.add(reducedValue);
			arrayList.add(value);
			reduceResult.put(kString, jsReduce.call(null, kString, jsFromList.call(null, arrayList)));
		} else {
			reduceResult.put(kString, value);
		}
	}

	private int count = 0;

	public void doMapReduce(Iterable<Document> iterator) {
		System.out.println("开始自定义mapReduce");
		// emit becomes a global that forwards every map-side call to this object's emit().
		engine.eval("var setEmit = function(proxy){emit = function(k,v){proxy.emit(k,v)}}");
		engine.eval("var map = " + this.mapFunction);
		engine.eval("var globleObject = {}");
		engine.eval("var reduce = " + this.reduceFunction);
		engine.eval("var fromList = function(list){ return Java.from(list); }");
		ScriptObjectMirror jsMap = (ScriptObjectMirror) engine.get("map");
		jsReduce = (ScriptObjectMirror) engine.get("reduce");
		jsFromList = (ScriptObjectMirror) engine.get("fromList");
		ScriptObjectMirror setEmit = (ScriptObjectMirror) engine.get("setEmit");
		setEmit.call(null, this);
		for (Document document : iterator) {
			// Goes through the driver's JSON output, so BSON-only types show up in their
			// extended-JSON form.
			JSONObject object = JSONObject.parseObject(document.toJson());
			jsMap.call(engine.toJS(object));
			System.out.println("mapCount:" + (++count));
		}
		jsReduce = null;
		jsFromList = null;
		// Finalize only replaces values under existing keys, so this iterator stays valid.
		keyIterator = reduceResult.keySet().iterator();
		if (jsfinal != null) {
			int length = reduceResult.size();
			Iterator<String> kIterator = this.reduceResult.keySet().iterator();
			while (kIterator.hasNext()) {
				String kString = kIterator.next();
				Object vObject = reduceResult.get(kString);
				// Finalize receives the value and the number of distinct keys.
				Object fObject = jsfinal.call(null, vObject, length);
				//efinal有返回值时, 以返回值作为结果
				if (!ScriptObjectMirror.isUndefined(fObject)) {
					reduceResult.put(kString, fObject);
				}
			}
		}
	}

	public JSONObject nextDocument() {
		if (keyIterator.hasNext()) {
			JSONObject object = new JSONObject();
			String key = keyIterator.next();
			Object rkey = key;

			try {
				// Keys that were serialized objects or arrays are parsed back into JSON, and the
				// text is kept if parsing fails.
				if (key.startsWith("{") || key.startsWith("[")) {
					rkey = JSON.parse(key);
				}
			} catch (Exception e) {
			}
			object.put("_id", rkey);
			object.put("value", engine.toJSON(reduceResult.get(key)));
			return object;
		}
		return null;
	}

	/**
	 * Must be called before doMapReduce, since finalize only runs at the end of that method.
	 */
	public void setFinalFunction(String finalFunction) {
		this.engine.eval("var finalFunc = " + finalFunction);
		jsfinal = (ScriptObjectMirror) engine.get("finalFunc");
	}

}
