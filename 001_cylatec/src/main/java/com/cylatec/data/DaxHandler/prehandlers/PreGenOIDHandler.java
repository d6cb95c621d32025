/*
 * Parses up to six configured JSON paths and hands each record, together with those paths, to an
 * OIDGenerator. setParams reads keys in pathkeys order, so slot i of jsonPaths holds the path for
 * pathkeys[i].
 */
package com.cylatec.data.DaxHandler.prehandlers;

import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.path.JsonPath;
import com.cylatec.data.DaX.path.JsonPathParser;
import com.cylatec.data.DaX.preprocess.AbsPreprocessHandler;
import com.cylatec.data.DaxHandler.prehandlers.oid.OIDGenerator;

import java.util.HashMap;

/**
 * 根据配置的路径参数，调用OIDGenerator生成OID
 */
public class PreGenOIDHandler extends AbsPreprocessHandler{

	/**
	 * These indexes must stay aligned with the order of pathkeys.
	 */
	public static final int RTYPEPATH = 0;
	public static final int ANCHORPATH = 1;

	public static final int CSPOSPATH = 2;
	public static final int OTYPE1PATH=3;
	public static final int OTYPE2PATH=4;
	public static final int RIDPATH=5;

	private static HashMap<String,String> rtypes=new HashMap<String,String>();

	private static final String[] pathkeys=new String[]{
		"rtype_path",
		"anchor_path",
		"cspos_path",
		"otype1_path",
		"otype2_path",
		"rid_path"
		};
	private final JsonPath[] jsonPaths=new JsonPath[pathkeys.length];
	private OIDGenerator generator;
	public PreGenOIDHandler(OIDGenerator generator){
		this.generator=generator;
	}
	public PreGenOIDHandler(){
		// Without an explicit generator, uses the one returned by OIDGenerator.getLastGenerator().
		generator=OIDGenerator.getLastGenerator();
	}
	@Override
	public void setParams(JSONObject params) throws Exception {
		for(int i=0;i<pathkeys.length;i++){
			// Only the two otype paths may be absent; any other missing key throws.
			if(i!=OTYPE1PATH && i!=OTYPE2PATH && params.getString(pathkeys[i])==null){
				throw new RuntimeException("生成OID的参数中必须包含: "+pathkeys[i]+"所指向的数据!");
			}
			// An empty string passes the required check but leaves its slot null, so the generator
			// can receive null entries.
			if(params.getString(pathkeys[i])!=null && !params.getString(pathkeys[i]).equals("")){
				jsonPaths[i]=JsonPathParser.parse(params.getString(pathkeys[i]));
			}
		}
	}
	
	@Override
	public void initialize() {
		//只有忽略
	}

	@Override
	public JSONObject preprocess(JSONObject object) {
		// The generator works on the record in place; the same object is returned.
		generator.generate(object, jsonPaths);
		return object;
	}
	public JsonPath[] getJsonPaths(){return jsonPaths;}
}
