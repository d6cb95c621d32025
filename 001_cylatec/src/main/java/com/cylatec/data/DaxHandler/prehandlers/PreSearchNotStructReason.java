/*
 * For a feedback row whose word (field mWordTitle) was left unstructured, finds out why and writes
 * the reason to mResultTitle. On the first processed row it binds two Mongo collections from the
 * query readers "msdata" and "words". It then looks up the structured record by RID and runs the
 * ordered checks of getReason.
 */
package com.cylatec.data.DaxHandler.prehandlers;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.client.MongoCollection;
import com.cylatec.data.DaX.preprocess.AbsPreprocessHandler;
import com.cylatec.data.DaX.reader.DSMongoReader;
import com.cylatec.data.DaxHandler.tools.HQTools;

import java.util.ArrayList;

import org.bson.Document;

/**
 * 查询未结构化原因<br>
 * 对反馈表中未结构化的词, 查结构化数据(msdata)和词典(words), 写出未结构化的原因
 */
public class PreSearchNotStructReason extends AbsPreprocessHandler {

	private String mWordTitle;
	private String mResultTitle = "未结构化原因";
	private MongoCollection<Document> mStructCollection;
	private MongoCollection<Document> mWordsCollection;

	@Override
	public void setParams(JSONObject params) throws Exception {
		super.setParams(params);
		mWordTitle = params.getString("wordTitle");
		if (mWordTitle == null) throw new Exception("参数‘wordTitle’不能为空");
		if (!HQTools.isEmpty(params.getString("resultTitle"))) {
			mResultTitle = params.getString("resultTitle");
		}
	}

	@Override
	public void initialize() {
	}

	@Override
	public JSONObject preprocess(JSONObject object) {
		if (object == null || object.isEmpty()) {
			return null;
		}
		// Bound on the first non-empty row; a missing "msdata" or "words" reader throws a
		// RuntimeException at that point.
		if (mStructCollection == null) {
			initCollection();
		}
		String RID = object.getString("RID");
		String word = object.getString(mWordTitle);
		// Rows without RID or without the word are returned unchanged, with no reason field.
		if (HQTools.isEmpty(RID) || HQTools.isEmpty(word)) {
			return object;
		}
		object.put(mResultTitle, getReason(RID, word));
		return object;
	}

	/**
	 * The checks run in a fixed order and the first one that fails names the reason: no structured
	 * record, word absent from the joined segment text, word absent from the dictionary, no
	 * segment equal to the word, segment nature not among the dictionary natures. When all pass,
	 * the reason is "未知原因". Segments "头" and "痛" with word "头痛" pass the text check, because the
	 * joined text is "头痛". If the dictionary has the word, they then fail the exact-segment check
	 * and give "分词未切出该词".
	 */
	private String getReason(String rid, String word) {
		JSONObject record = findStructDataByRID(rid);
		JSONObject msdata = record == null ? null : record.getJSONObject("msdata");
		if (msdata == null || msdata.isEmpty()) {
			return "未找到结构化数据";
		}
		JSONArray posArray = msdata.getJSONArray("原文位置");
		if (posArray == null) {
			posArray = new JSONArray();
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < posArray.size(); i++) {
			sb.append(posArray.getJSONObject(i).getString("word"));
		}
		if (sb.indexOf(word) == -1) {
			return "原文中不存在该词";
		}
		ArrayList<String> natures = findNatures(word);
		if (natures == null) {
			return "词典中不存在该词";
		}
		JSONObject cutWord = null;
		for (int i = 0; i < posArray.size(); i++) {
			if (word.equals(posArray.getJSONObject(i).getString("word"))) {
				cutWord = posArray.getJSONObject(i);
				break;
			}
		}
		if (cutWord == null) {
			return "分词未切出该词";
		}
		if (!natures.contains(cutWord.getString("nature"))) {
			return "分词词性与词典不一致";
		}
		return "未知原因";
	}

	/**
	 * 按RID查结构化数据
	 */
	private JSONObject findStructDataByRID(String rid) {
		Document filter = new Document("recordid", rid);
		Document doc = mStructCollection.find(filter).limit(1).first();
		return doc == null ? null : new JSONObject(doc);
	}

	/**
	 * 查词典中该词的词性, 没有该词时返回null
	 */
	private ArrayList<String> findNatures(String word) {
		Document doc = mWordsCollection.find(new Document("word", word)).limit(1).first();
		if (doc == null) {
			return null;
		}
		ArrayList<String> natures = new ArrayList<>();
		// Reads nature1, nature2 and so on up to nature29, stopping at the first missing field. An
		// entry without nature1 yields an empty list, so getReason reports "分词词性与词典不一致" instead of
		// a missing word.
		for (int i = 1; i < 30; i++) {
			String nature = doc.getString("nature" + i);
			if (nature == null) {
				break;
			}
			natures.add(nature);
		}
		return natures;
	}

	private void initCollection() {
		DSMongoReader msdata = (DSMongoReader) getMultiQueryReaders().get("msdata");
		if (msdata == null) {
			throw new RuntimeException("msdata不能为空");
		}
		mStructCollection = msdata.getDbConnection().getDbCollection();
		DSMongoReader words = (DSMongoReader) getMultiQueryReaders().get("words");
		if (words == null) {
			throw new RuntimeException("words不能为空");
		}
		mWordsCollection = words.getDbConnection().getDbCollection();
	}
}
