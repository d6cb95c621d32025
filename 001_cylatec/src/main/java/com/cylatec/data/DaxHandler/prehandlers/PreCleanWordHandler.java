/*
 * Runs a one-time MongoDB batch job on the first non-empty record and returns null for every
 * record, so nothing goes downstream. The job finds a source collection and a write collection,
 * then rewrites source documents that repeat a nature value. It collects duplicated words through
 * NatureTools and writes their merged entries, then every other worded document, to the write
 * collection. insertRepeat fills mRepeatName for insertAll, and insertAll reuses the mFindable set
 * earlier, so the call order in preprocess matters.
 */
package com.cylatec.data.DaxHandler.prehandlers;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.cylatec.data.DaX.ds.mongo.MDBConnection;
import com.cylatec.data.DaX.preprocess.AbsPreprocessHandler;
import com.cylatec.data.DaX.reader.DSMongoReader;
import com.cylatec.data.DaX.reader.DSReader;
import com.cylatec.data.DaxHandler.tools.HQTools;
import com.cylatec.data.DaxHandler.tools.NatureTools;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.bson.Document;
import org.bson.types.ObjectId;

/**
 * @describe: 脚本：查找重复单词，然后重新入表。
 *
 */
public class PreCleanWordHandler extends AbsPreprocessHandler {

	/**
	 * The source collection is read and cleaned in place; the write collection receives the merged
	 * and copied documents.
	 */
	private MongoCollection<Document> mMongoCollection, mWritterCollection;
	
	private FindIterable<Document> mFindable;
	
	/**
	 * Words already written as merged duplicates; insertAll skips these.
	 */
	private HashMap<String, Integer> mRepeatName = new HashMap<>();
	
	private String mWritterCollectionName = "newWords";
	
	/**
	 * When false, only the cleaning and the search run, and nothing is inserted into the write
	 * collection.
	 */
	protected boolean mIsInsert = true;

	/** 添加日期 */
	private String mCreateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	/** 版本 */
	private Integer mVersion = 0;
	
	@Override
	public void initialize() {
	}

	private boolean isInit;
	@Override
	public JSONObject preprocess(JSONObject object) {
		if(object == null || object.isEmpty()) return null;
		
		// The flag is set before the work starts, so a job that fails partway is not retried on
		// later records.
		if(!isInit) {
			isInit = true;
			initCollection();
			cleanRepeatNatures();
			JSONObject result = findMoreWords();
			if(mIsInsert) {
				insertRepeat(result);
				insertAll();
			}
		}
		
		return null;
	}

	private void initCollection() {
		if(mMongoCollection == null) {
			DSMongoReader dReader = (DSMongoReader) getQueryReader();
			Hashtable<String, DSReader> dsReaders = getMultiQueryReaders();
			
			// The single query reader takes priority; otherwise the multi-reader keyed "reader" is
			// used. If neither exists, both collections stay null and every later step returns
			// early.
			if(dReader == null && dsReaders != null && dsReaders.size() > 0) {
				dReader = (DSMongoReader) dsReaders.get("reader");
			}
			
			if(dReader == null) {
				return;
			}
			
			MDBConnection connection = dReader.getDbConnection();
			mMongoCollection = connection.getDbCollection();
			
			if(dsReaders != null && dsReaders.size() > 0) {
				DSMongoReader dWritter = (DSMongoReader) dsReaders.get("writter");
				if(dWritter != null) {
					mWritterCollection = dWritter.getDbConnection().getDbCollection();
				}
			}
			
			// Without a "writter" reader, results go to a collection with this name in the
			// source's database.
			if(mWritterCollection == null) {
				mWritterCollection = connection.getMongoDatabase().getCollection(mWritterCollectionName);
			}
			
		}
	}
	
	/**
	 * 清理同一单词中重复的词性
	 */
	protected void cleanRepeatNatures() {
		if(mMongoCollection == null) return;
		
		mFindable = mMongoCollection.find();
		
		MongoCursor<Document> cursor = mFindable.iterator();
		while(cursor.hasNext()) {
			boolean isRepeat = false;
			Document doc = cursor.next();
			JSONObject map = new JSONObject();
			Document newObj = new Document();
			
			// Fields whose key contains "nature" are gathered as distinct non-empty values; every
			// other field except _id is copied to newObj.
			Iterator<String> keys = doc.keySet().iterator();
			while(keys.hasNext()) {
				String key = keys.next();
				if("_id".equals(key)) continue;
				else if(key.contains("nature")) {
					String nature = doc.getString(key);
					if(HQTools.isEmpty(nature)) continue;
					// A second occurrence of a value marks the document. For example, nature1="n",
					// nature2="v" and nature3="n" give the distinct set {n, v} and isRepeat true.
					int count = map.getIntValue(nature);
					if(count == 0) {
						map.put(nature, 1);
					}else {
						isRepeat = true;
					}
				}else {
					newObj.put(key, doc.get(key));
				}
			}
			
			if(isRepeat) {
				System.out.println(doc.toJson());
				
				ObjectId oid = doc.getObjectId("_id");
				// A document without an ObjectId _id or without a word is left untouched.
				if(oid == null) continue;
				String id = oid.toString();
				String word = doc.getString("word");
				
				if(HQTools.isEmpty(id)
						|| HQTools.isEmpty(word)) {
					continue;
				}

				if(map.isEmpty()) continue;
				
				// The document is replaced by a copy without _id whose natures are renumbered
				// nature1 to natureN from the distinct values, so the example above keeps two
				// nature fields.
				mMongoCollection.deleteOne(new Document("_id", new ObjectId(id)));
				
				int index = 0;
				
				for(String key : map.keySet()) {
					index++;
					newObj.append("nature"+index, key);
				}
				mMongoCollection.insertOne(newObj);
			}
			
		}
		
	}
	/**
	 * 查找重复数据，并归档数据
	 * 
	 * @return
	 */
	protected JSONObject findMoreWords() {
		System.out.println("--开始查找重复项--");
		if(mMongoCollection == null) return null;
		
		mFindable = mMongoCollection.find();
		
		MongoCursor<Document> cursor = mFindable.iterator();
		
		// The returned object is expected to carry the merged entries under "add", which
		// insertRepeat reads.
		JSONObject repeatWord = NatureTools.findRepeatWords(cursor);
		
		JSONObject result = NatureTools.arrangeRepeatWord(repeatWord);
		
		int num = repeatWord.size() / 2;
		System.out.println("重复个数:" + num);
		
		System.out.println("==查找重复项完成==");
		return result;
	}
	
	/**
	 * 插入已经处理好的重复数据
	 * 
	 * @param result
	 */
	protected void insertRepeat(JSONObject result) {
		if(result == null || result.isEmpty()) return;
		
		System.out.println("--开始插入重复项--");
		
		JSONArray data = result.getJSONArray("add");
		
		if(data == null || data.size() == 0) return;
		
		ArrayList<Document> arrayList = new ArrayList<Document>();
		
		for(int i=0; i<data.size(); i++) {
			JSONObject item = data.getJSONObject(i);
			// Recording the word keeps insertAll from writing the same word a second time.
			mRepeatName.put(item.getString("word"), 1);
			
			JSONObject object = NatureTools.getNewWord(item, mCreateTime, mVersion);
			
			Document document = new Document(object);
			
			arrayList.add(document);
		}
		
		insertMore(arrayList);
		
		System.out.println("==插入重复项完成==");
	}
	
	/**
	 * 插入其他非重复项
	 */
	protected void insertAll() {
		if(mFindable == null) return;
		
		System.out.println("--开始插入其他非重复项--");
		
		// mFindable still holds the last find() from findMoreWords, and iterating it again issues
		// a fresh query, so this pass sees the source after cleaning.
		MongoCursor<Document> cursor = mFindable.iterator();
		int len = 0;
		ArrayList<Document> array = new ArrayList<Document>();
		
		while(cursor.hasNext()) {
			Document document = cursor.next();
			String word = document.getString("word");
			
			if(HQTools.isEmpty(word)) continue;
			
			if(mRepeatName.get(word) != null) continue;
			
			len++;
			
			JSONObject src = new JSONObject(document);
			JSONObject object = NatureTools.getNewWord(src, mCreateTime, mVersion);
			
			array.add(new Document(object));
			
			// Inserts in batches of 1000. For example, 2500 eligible documents give batches of
			// 1000, 1000 and 500, and the last batch is flushed after the loop.
			if(len == 1000) {
				len = 0;
				
				insertMore(array);
				
				array.clear();
			}
			
		}
		
		if(len > 0) {
			insertMore(array);
		}
		
		System.out.println("==插入其他非重复项完成==");
	}
	
	private void insertMore(List<? extends Document> datas) {
		if(datas == null || datas.size() == 0) return;
		mWritterCollection.insertMany(datas);
	}
}
