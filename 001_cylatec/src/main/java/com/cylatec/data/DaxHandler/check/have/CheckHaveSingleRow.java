/*
 * Codes one admission or discharge record from its presence answer and the anchor area's entity
 * count. A 有 or 无 answer gives S0 when the count is exactly one and S4 otherwise. Any other answer
 * that is not 未提及 gives S1. An unstated answer gives S0 or S2 on a discharge record by count. On
 * an admission record it queries the MongoDB collection behind the pre-handler's reader instead,
 * returning S3 when the record's text matches the search key and S0 otherwise.
 */
package com.cylatec.data.DaxHandler.check.have;

import com.alibaba.fastjson.JSONObject;
import com.mongodb.client.MongoCursor;
import com.cylatec.data.DaX.ds.mongo.MDBConnection;
import com.cylatec.data.DaX.reader.DSMongoReader;

import java.util.regex.Pattern;

import org.bson.Document;

public class CheckHaveSingleRow extends CheckHaveAbs {
	/**
	 * setParams overwrites these defaults and rejects the call if any of the four is left null.
	 */
	private String mUniquePath = "RID";
	
	
	private String mUniqueSearchPath = "recordid";
	private String mSearchPath = "全文";
	private String mSearchKey = "烟";
	private MDBConnection mMGDBConnection;

	@Override
	public void setParams(JSONObject params) throws Exception {
		super.setParams(params);
		
		mUniquePath = params.getString("uniquePath") ;
		mSearchPath = params.getString("searchPath") ;
		mSearchKey = params.getString("searchKey");
		mUniqueSearchPath = params.getString("uniqueSearchPath");
		
		if(mUniquePath == null || mSearchKey == null || mSearchPath == null|| mUniqueSearchPath == null) {
			throw new Exception("参数'uniquePath','searchPath','searchKey','uniqueSearchPath'不能为空");
		}
	}
	
	@Override
	public JSONObject check(JSONObject object) {
		return super.check(object);
	}

	@Override
	protected String getCheckResult(String target, JSONObject object) {
		String code = "";
		
		// A null target becomes empty, which is neither 有/无 nor 未提及, so it yields S1.
		if(target == null) {
			target = "" ;
		}
		
		String recordType = object.getString("记录类型");
		int entityCount = object.getIntValue("锚点区域实体结果个数");
		
		// Records other than admission or discharge records get an empty code.
		if (!isROType(recordType)) {
			return code;
		}
		
		// Example: answer 有 with count 1 ends as S0, while with count 2 the else branch below
		// turns it into S4.
		if (isHaveOr(target)) {
			
			if (entityCount == 1){
				code = "S0";
			}
		}
		if("PS3-1".equals(object.getString("PID"))){
			System.out.println("");
		}
		if("未提及".equals(target)) {
			if("出院记录".equals(recordType)) {
				if(entityCount==0) { //没有一个未提及的都找不出来的  标记未提及都ok
					return "S0";
				}
				else {
					return "S2";  // 漏提
				}
				
			}
			else if ("入院记录".equals(recordType) ){
				
				// Without a value at uniquePath, control falls through and the empty code is
				// returned.
				String rid = object.getString(mUniquePath);
				
				if(rid != null ) {
					return getCodeFormDB(rid,mSearchKey) ;
					
				}
			}
		}
		else {
			if(!isHaveOr(target)) {
				return "S1"; // 异常
			}
			
			if(entityCount != 1){  
				code = "S4";   // 真有实体  标记为没有的 误提
			}
		}
		
		return code;
	}
	
	
	/**
	 * 在原始记录中查找关键字，找到返回 S3，否则返回 S0
	 * @param rid
	 * @param key
	 * @return
	 */
	private String getCodeFormDB(String rid, String key) {

		// The connection is taken once from the pre-handler's reader, which must be a
		// DSMongoReader, and is cached for later calls.
		if (mMGDBConnection == null) {
			Object pReader = mPreHandler.getQueryReader() ;
			if(pReader == null ) {
				return "" ;
			}
			mMGDBConnection = ((DSMongoReader) pReader).getDbConnection();
		}
		
		Document document = new Document();
		
		document.append(mUniqueSearchPath, rid);
		// The key is compiled as a regex, so the search field matches when it contains the key
		// anywhere, and any regex metacharacters in the key take effect.
		document.append(mSearchPath, Pattern.compile(key));
		
		MongoCursor<Document> docs = mMGDBConnection.getDbCollection().find(document).iterator();
		
		// Only whether a match exists matters here, so no documents are read from the cursor.
		if(docs.hasNext()) {
			return "S3" ;
		}
		else return "S0" ;
	}


	

	private boolean isHaveOr(String value) {
		if (value.equals("有") || value.equals("无")) {
			
			return true;
			
		} else {
			return false;
		}
	}

	private boolean isROType(String recordType) {
		if (recordType.equals("入院记录") || recordType.equals("出院记录")) {
			return true;
		} else {
			return false;
		}
	}
}
