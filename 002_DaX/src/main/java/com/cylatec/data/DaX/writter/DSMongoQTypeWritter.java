/*
 * Writes each incoming JSON document into a MongoDB collection named by the document's "Q表类型"
 * field, keeping a single DSMongoWritter open at a time. When the type differs from the previous
 * call, the old writer is closed and a new one is built through DSWritterFactory from a copy of
 * the stored config, with "tablename" set to the type and "source_type" set to "mongodb".
 * Completion, close and connection calls are passed to whichever writer is current, and are
 * ignored while none exists. getRouterByQtype builds and caches one Router per type, with key
 * fields chosen by the type, and points it back at this writer so routed writes also pass through
 * the type switch.
 */
package com.cylatec.data.DaX.writter;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.cylatec.data.DaX.path.Router;

import java.util.ArrayList;
import java.util.Hashtable;

public class DSMongoQTypeWritter implements DSWritter{
	/**
	 * Starts empty, and empty types are rejected, so the first valid type always creates a writer.
	 */
	private String currentQTableType = "";
	private DSMongoWritter dsMongoWritter = null;
	private JSONObject config;
	
	/**
	 * One cached router list per type, filled lazily by getRouterByQtype and never cleared.
	 */
	private Hashtable<String, ArrayList<Router>> autoExeRouters = new Hashtable<String, ArrayList<Router>>();
	
	public DSMongoQTypeWritter(JSONObject config){
		this.config = config;
	}
	
	/**
	 * Serializing and re-parsing gives a separate deep copy, so the puts of "tablename" and
	 * "source_type" never change the shared config; WriteMapNullValue keeps null entries and
	 * OrderedField keeps key order.
	 */
	private JSONObject getConfig(){
		return JSONObject.parseObject(
				JSONObject.toJSONString(config, SerializerFeature.DisableCircularReferenceDetect, SerializerFeature.WriteMapNullValue), Feature.OrderedField);
	}
	
	public DSMongoWritter getWritterByType(String qtype){
		if(qtype == null || qtype.isEmpty()){
			throw new RuntimeException("Q表类型必须有数据!");
		}
		// Only a change of type reconnects, so input grouped by type reuses one connection, while
		// alternating types such as A, B, A open three writers in turn.
		if(!currentQTableType.equals(qtype)){
			//close the old db
			if(dsMongoWritter != null){
				dsMongoWritter.close();
				dsMongoWritter = null;
			}
			//create a new one
			JSONObject config = getConfig();
			config.put("tablename", qtype);
			config.put("source_type", "mongodb");
			dsMongoWritter = (DSMongoWritter)DSWritterFactory.createWritter(config);
			currentQTableType = qtype;
		}
		// Also covers the case where the factory call left the writer null.
		if(dsMongoWritter == null){
			throw new RuntimeException("没有可用的writter，请检查配置！");
		}
		return dsMongoWritter;
	}

	@Override
	public void writeAtomData(Hashtable<String, Object> keys, Object data, Router router) {
		// The data must be a JSONObject, or the cast throws ClassCastException.
		JSONObject doc = (JSONObject)data;
		String qtype = doc.getString("Q表类型");
		if(qtype == null || qtype.isEmpty()){
			throw new RuntimeException("Q表类型必须有数据!");
		}
		if(!currentQTableType.equals(qtype)){
			//close the old db
			if(this.dsMongoWritter != null){
				this.dsMongoWritter.close();
				this.dsMongoWritter = null;
			}
			//create a new one
			JSONObject config = getConfig();
			config.put("tablename", qtype);
			config.put("source_type", "mongodb");
			this.dsMongoWritter = (DSMongoWritter)DSWritterFactory.createWritter(config);
			this.currentQTableType = qtype;
		}
		// The delegate gets the document unchanged, including its "Q表类型" field.
		dsMongoWritter.writeAtomData(keys, data, router);
	}

	public ArrayList<Router> getRouterByQtype(String qtype){
		ArrayList<Router> cached = autoExeRouters.get(qtype);
		if(cached != null){
			return cached;
		}
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("from_path", "");
		jsonObject.put("to_path", "");
		JSONArray keys = new JSONArray();
		jsonObject.put("key", keys);
		
		// The specific QDO names are tested before the general "Q" prefix; for example "QDO婚姻状况"
		// gives keys RID and 婚姻类型, "QX" gives OID, and "ABC" throws.
		if(qtype.equals("QDO记录时间戳") || qtype.equals("QDO出生年")){
			keys.add("RID");
			keys.add("时间类型");
		}else if(qtype.equals("QDO婚姻状况")){
			keys.add("RID");
			keys.add("婚姻类型");
		}else if(qtype.equals("QDO地址")){
			keys.add("RID");
			keys.add("地址类型");
		}else if(qtype.equals("QDO吸烟") || qtype.equals("QDO性别") || qtype.equals("QDO饮酒")){
			keys.add("RID");
		}else if(qtype.startsWith("Q")){
			keys.add("OID");
		}else{
			throw new RuntimeException("no router generated for qtype: " + qtype);
		}
		
		// A router is cached only after it is built, so a type whose Router constructor fails is
		// tried again on the next call.
		try{
			ArrayList<Router> results = new ArrayList<Router>();
			Router router	= new Router(jsonObject);
			// Routed writes come back here, so each document still picks its collection by its own
			// type.
			router.setDsWritter(this);
			results.add(router);
			autoExeRouters.put(qtype, results);
			return results;
		}catch(Exception e){
			throw new RuntimeException("generate Router for qtype failed: " + qtype, e);
		}
	}

	@Override
	public void onOneDocTransComplete(Hashtable<String, Object> keys, Router router) {
		if(dsMongoWritter != null){
			dsMongoWritter.onOneDocTransComplete(keys, router);
		}
	}

	@Override
	public void onAllComplete() {
		if(dsMongoWritter != null){
			dsMongoWritter.onAllComplete();
		}
	}

	@Override
	public void close() {
		// Earlier writers were already closed when the type changed, so only the current one needs
		// closing here.
		if(dsMongoWritter != null){
			dsMongoWritter.close();
		}
	}

	@Override
	public void initialize() {

	}

	@Override
	public Object getConnection() {
		if(dsMongoWritter != null){
			return dsMongoWritter.getConnection();
		}
		return null;
	}

	public DSMongoWritter getDSWritter() {
		return dsMongoWritter;
	}
}
