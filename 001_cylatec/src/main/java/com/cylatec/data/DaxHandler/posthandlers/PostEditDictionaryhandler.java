/*
 * Adds or removes one configured part-of-speech tag for a word in a MongoDB collection; setParams
 * fixes the tag, the field names and any optional extra marker fields. handle reads the word and
 * the operation from the row by the configured field titles and loads the stored document. It
 * removes the tag when the operation contains "删词" and adds it otherwise. It then writes the
 * returned status into the row's "status" field and passes the whole row to the router's log
 * writer. Tags live in contiguous numbered fields nature1, nature2 and so on.
 */
package com.cylatec.data.DaxHandler.posthandlers;

import com.alibaba.fastjson.JSONObject;
import com.mongodb.client.MongoCursor;
import com.cylatec.data.DaX.ds.mongo.MDBConnection;
import com.cylatec.data.DaX.path.Router;
import com.cylatec.data.DaX.post.PostAtomHandler;
import com.cylatec.data.DaX.writter.DSLogWritterAdapter;
import com.cylatec.data.DaX.writter.DSMongoWritter;
import com.cylatec.data.DaxHandler.tools.HQTools;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

import org.bson.BsonDocument;
import org.bson.Document;

public class PostEditDictionaryhandler implements PostAtomHandler {

	private String mNature;
	private String mWordTitle; //词字段的标题
	private String mOperationTitle;//操作字段的标题
	/**
	 * Optional; setSign appends each of its key/value pairs to every inserted or updated document.
	 */
	private JSONObject mSignObject; //标记对象
	/**
	 * Fetched lazily in loadWordFromMGDB; the add and remove helpers rely on that call having
	 * happened first.
	 */
	private MDBConnection mMGDBConnection;
	/**
	 * Formatted once in setParams, so every document written by this instance carries the same
	 * updateTime.
	 */
	private String mUpdateTime;
	
	@Override
	public void setParams(JSONObject params) {
		mNature = params.getString("nature");
		mWordTitle = params.getString("wordTitle");
		mSignObject = params.getJSONObject("sign");
		// nature and wordTitle are required; sign may be absent.
		if(mNature==null||mWordTitle==null) {
			throw new RuntimeException("参数'nature'和'wordTitle'不能为空");
		}
		mOperationTitle = params.getString("operationTitle");
		if(HQTools.isEmpty(mOperationTitle)) {
			throw new RuntimeException("参数'operationTitle'不能为空");
		}
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		mUpdateTime = sdf.format(new Date());
	}

	@Override
	public JSONObject handle(Object object, Router router) {
		JSONObject data = (JSONObject) object;
		String word = data.getString(mWordTitle);
		JSONObject dbWord = loadWordFromMGDB(word,router);
		String result = "";
		String operation = data.getString(mOperationTitle);
		// An empty or missing operation falls through to adding, so a tag is removed only when the
		// operation mentions "删词".
		if(!HQTools.isEmpty(operation) && operation.contains("删词")) {
			result = removeWord2MGDB(dbWord,word,data);
		}else {
			result = addWord2MGDB(dbWord,word,data);
		}
		if(result!=null) {
			data.put("status", result);
		}
		DSLogWritterAdapter logWritter = router.getLogDsWritter();
		logWritter.writeAtomData(null, data);
		return null;
	}
	
	private JSONObject loadWordFromMGDB(String word,Router router) {
		JSONObject query = new JSONObject();
		query.put("word", word);
		if(mMGDBConnection==null) {
			DSMongoWritter writter = (DSMongoWritter)router.getDsWritter();
			mMGDBConnection = writter.getDbConnection();
		}
		MongoCursor<Document> docs = mMGDBConnection.getDbCollection().find( BsonDocument.parse( query.toJSONString())).iterator();
		if(docs==null) {
			return null;
		}
		while (docs.hasNext()) {
			return JSONObject.parseObject( docs.next().toJson());
		}
		return null;
	}
	
	private String addWord2MGDB(JSONObject dbWord,String word,JSONObject data) {
		Document document = new Document();
		document.put("word", word);
		String nature = mNature;
		if(dbWord==null) {
			document.put("nature1", nature);
			setSign(document);
			setUpdateTime(document);
			mMGDBConnection.getDbCollection().insertOne(document);
		}else {
			int i=0;
			boolean searching=true;
			String natureText = null;
			// Stops on an equal tag, returning "已存在", or on the first null or empty slot. Example:
			// with only nature1="n", adding "v" stops at i=2 and sets nature2.
			while(searching) {
				i++;
				natureText = "nature"+i;
				String text = dbWord.getString(natureText);
				if(nature.equals(text)) {
					return "已存在";
				}else if(text==null||"".equals(text)){
					searching=false;
				}
			}
			Document doc = new Document();
			doc.put(natureText, nature);
			setSign(doc);
			setUpdateTime(doc);
			Document update = new Document();
			update.put("$set", doc);
			// The filter contains only the word, so the update targets that word's document.
			BsonDocument src = BsonDocument.parse(document.toJson());
			mMGDBConnection.getDbCollection().updateOne(src, update);
		}
		return "成功";
	}

	private String removeWord2MGDB(JSONObject dbWord,String word,JSONObject data) {
		String nature = mNature;
		if(dbWord==null) {
			// Removing from a word that is not stored counts as success, as does a tag that is not
			// present.
			return "成功";
		}
		int i=0;
		boolean searching=true;
		String natureText = null;
		while (searching) {
			i++;
			natureText = "nature"+i;
			String text = dbWord.getString(natureText);
			if(nature.equals(text)) {
				removeNature(i,dbWord,word);
				return "成功";
			}else if(text==null||"".equals(text)){
				return "成功";
			}
			// Bounds the scan: if the first 100 slots all hold other tags, the loop gives up and
			// the method returns "失败".
			if(i == 100) {//最多检查100个词性
				break;
			}
		}
		return "失败";
	}
	
	private void removeNature(int index, JSONObject dbWord, String word) {
		boolean searching = true;
		Document updateJson = new Document();
		Document unSetJson = new Document();
		// Shifts later tags down one slot and unsets the last; if the removed tag was the only
		// one, index stays 1 and the document is deleted.
		while(searching) {
			String natureText = "nature"+index;
			String natureNext = "nature"+(index+1);
			String text = dbWord.getString(natureNext);
			if(text==null||"".equals(text)) {
				unSetJson.put(natureText, 1);
				break;
			}else {
				updateJson.put(natureText, text);
				index++;
			}
		}
		JSONObject srcJson = new JSONObject();
		srcJson.put("word", word);
		BsonDocument src = BsonDocument.parse(srcJson.toString());
		if(index == 1) {
			mMGDBConnection.getDbCollection().deleteOne(src);
		}else {
			Document update = new Document();
			setSign(updateJson);
			setUpdateTime(updateJson);
			update.put("$set", updateJson);
			update.put("$unset", unSetJson);
			mMGDBConnection.getDbCollection().updateOne(src, update);
		}
	}
	
	@Override
	public boolean nullable() {
		return false;
	}
	
	private void setUpdateTime(Document document) {
		document.put("updateTime", mUpdateTime);
	}
	
	private void setSign(Document document) {
		if(mSignObject==null) {
			return;
		}
		// A sign key that matches a field already in the document, such as word or a natureN name,
		// replaces that field's value.
		Iterator<String> keys = mSignObject.keySet().iterator();
		while (keys.hasNext()) {
			String key = keys.next();
			document.append(key, mSignObject.get(key));
		}
	}

}
