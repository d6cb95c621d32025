/*
 * Deletes every stored document for a word when a row's "处理意见" field contains "删词"; other rows
 * change nothing, and handle returns null in every case. The Mongo connection is taken lazily from
 * the router's writer and kept for later calls. The class also holds helpers that load a word's
 * first document and add or remove a single tag in the numbered nature1, nature2 slots, keeping
 * those slots contiguous from nature1.
 */
package com.cylatec.data.DaxHandler.posthandlers;

import com.alibaba.fastjson.JSONObject;
import com.mongodb.client.MongoCursor;
import com.cylatec.data.DaX.ds.mongo.MDBConnection;
import com.cylatec.data.DaX.path.Router;
import com.cylatec.data.DaX.post.PostAtomHandler;
import com.cylatec.data.DaX.writter.DSMongoWritter;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.bson.BsonDocument;
import org.bson.Document;

public class PostChangeWordSBHandler  implements PostAtomHandler {
	private MDBConnection mMGDBConnection;
	private JSONObject mCurrentLog;
	private SimpleDateFormat mSDF;

	@Override
	public Object handle(Object object, Router router) {
		if(mSDF==null) {
			mSDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		}
		if(object==null) {
			return null;
		}
		JSONObject data = (JSONObject) object;
		String word = data.getString("word");
		String type = data.getString("处理意见");
		if(word==null||type==null) {
			return null;
		}
		// This is a substring test, so any opinion text that contains "删词" triggers deletion.
		if(type.contains("删词")) {
			removeFromDB(word,router);
		}
		return null;
	}
	
	//从数据库中批量删除词
	private void removeFromDB(String word,Router router) {
		// Cached after the first lookup; the second null check turns a writer without a connection
		// into an immediate RuntimeException.
		if(mMGDBConnection==null) {
			DSMongoWritter writter = (DSMongoWritter)router.getDsWritter();
			mMGDBConnection = writter.getDbConnection();
		}
		if(mMGDBConnection==null) {
			throw new RuntimeException("查询数据库异常");
		}
	
		Document query = new Document();
		query.put("word", word);
        // deleteMany removes all documents carrying this word, not only the first, unlike the
        // tag-level removal below.
        mMGDBConnection.getDbCollection().deleteMany(query);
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
			// Only the first match is converted to JSON and returned.
			return JSONObject.parseObject( docs.next().toJson());
		}
		return null;
	}
	
	private void addWord2MGDB(JSONObject dbWord,String word,JSONObject data) {
		Document document = new Document();
		document.put("word", word);
		String nature = data.getString("nature");
		if(dbWord==null) {
			document.put("nature1", nature);
			setUpdateTime(document);
			mMGDBConnection.getDbCollection().insertOne(document);
		}else {
			int i=0;
			boolean searching=true;
			String natureText = null;
			// Scans the natureN slots from 1 and stops on a matching tag, reported as "已存在", or on
			// the first null or empty slot, whose name is then set.
			while(searching) {
				i++;
				natureText = "nature"+i;
				String text = dbWord.getString(natureText);
				if(nature.equals(text)) {
					setCurrentLogStatus("成功","已存在");
					return;
				}else if(text==null||"".equals(text)){
					searching=false;
				}
			}
			Document doc = new Document();
			doc.put(natureText, nature);
			setUpdateTime(doc);
			Document update = new Document();
			update.put("$set", doc);
			BsonDocument src = BsonDocument.parse(document.toJson());
			mMGDBConnection.getDbCollection().updateOne(src, update);
		}
		setCurrentLogStatus("成功","");
	}

	private void removeWord2MGDB(JSONObject dbWord,String word,JSONObject data) {
		String nature = data.getString("nature");
		if(dbWord==null) {
			setCurrentLogStatus("成功","未找到该词");
			return;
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
				setCurrentLogStatus("成功","");
				return;
			}else if(text==null||"".equals(text)){
				setCurrentLogStatus("成功","未找到该词性");
				break;
			}
		}
	}
	
	private void removeNature(int index, JSONObject dbWord, String word) {
		boolean searching = true;
		Document updateJson = new Document();
		Document unSetJson = new Document();
		// Moves each later tag down one slot, then unsets the last. Example: tags n,v with index 1
		// give $set nature1=v and $unset nature2.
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
		// index still 1 means the removed tag was the only one, so the word's whole document is
		// deleted.
		if(index == 1) {
			mMGDBConnection.getDbCollection().deleteOne(src);
		}else {
			Document update = new Document();
			setUpdateTime(updateJson);
			update.put("$set", updateJson);
			update.put("$unset", unSetJson);
			mMGDBConnection.getDbCollection().updateOne(src, update);
		}
	}
	
	@Override
	public void setParams(JSONObject params) {
		
	}
	
	@Override
	public boolean nullable() {
		return false;
	}
	
	private void setCurrentLogStatus(String status,String des) {
		mCurrentLog.put("status", status);
		mCurrentLog.put("des", des);
	}
	
	private void setUpdateTime(Document document) {
		// Depends on mSDF, which handle creates lazily.
		String time = mSDF.format(new Date());
		document.put("updateTime", time);
	}

}
