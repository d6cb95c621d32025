/*
 * Builds the "最终-" field for Q-series records and saves it to MongoDB. Subclasses name the source
 * column through getTitle and implement calculate. getUpdateDocumentSingle prefers a non-blank,
 * non-"Y" QC single-review result over that column, and adds QCCode "Q0" when any review result is
 * present. For grouped input, findObject first picks one entry from the "docs" array. updateOne
 * and updateMany add updateTime and notCalculate=false to every non-empty update before the $set.
 */
package com.cylatec.data.DaxHandler.qdc.calcufinal;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.cylatec.data.DaX.preprocess.AbsPreprocessHandler;
import com.cylatec.data.DaX.reader.DSMongoQtypeReader;
import com.cylatec.data.DaX.reader.DSMongoReader;
import com.cylatec.data.DaxHandler.tools.HQTools;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.bson.Document;
import org.bson.types.ObjectId;

/**
 * 计算最终类
 *
 */
public abstract class FinalCalculate {

	/**
	 * Key used by getQueryData to find the reader in mPreHandler.getMultiQueryReaders(); the entry
	 * found there must be a DSMongoQtypeReader for the cast to succeed.
	 */
	protected String QSTABLE_READER = "Q系列表";

	/**
	 * 前置处理程序
	 */
	protected AbsPreprocessHandler mPreHandler;
	/** 时间格式 */
	protected static final SimpleDateFormat mSDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * QDC单行审结果
	 */
	public static final String QC_RESULT = "QC单行审结果";

	public FinalCalculate() {

	}

	/**
	 * 是否需要取值
	 * 
	 * @param value 单行审结果值
	 * @return
	 */
	public boolean isVerify(String value) {
		// Callers pass trimmed strings: "N" gives true, while "", "   " and "y" give false.
		return value != null && !value.trim().equals("") && !value.equalsIgnoreCase("Y");
	}

	/**
	 * 设置前置处理程序
	 * 
	 * @param handler
	 */
	public void setPreHandler(AbsPreprocessHandler handler) {
		mPreHandler = handler;
	}

	/**
	 * 获取QDC单行审结果
	 * 
	 * @param document Document
	 * @return 如果没有 QC单行审结果 返回 ""
	 */
	protected String getQDCSingleResult(JSONObject document) {
		// A missing key becomes "" so callers can compare without a null check; the document
		// itself must not be null.
		String qdcSingleResult = document.getString(QC_RESULT);
		if (qdcSingleResult == null) {
			qdcSingleResult = "";
		}
		return qdcSingleResult.trim();
	}

	/**
	 * 设置QDC单行审结果
	 * 
	 * @param document Document
	 * @param value 值
	 */
	protected void setQDCSingleResult(Document document, String value) {
		document.append(QC_RESULT, value);
	}


	/**
	 * 更新一条数据
	 * 
	 * @param collection MongoCollection
	 * @param doc  需要更新的一条数据 JSONObject
	 * @param update 更新内容 Document
	 */
	protected void updateOne(MongoCollection<Document> collection, JSONObject doc, Document update) {
		// Returning before the bookkeeping fields are added means a record with nothing to set is
		// not written at all.
		if (update.isEmpty()) {
			return;
		}
		setUpdateTime(update);
		changeCalculateState(update);
		Object _id = doc.get("_id");
		// An _id serialized as {"$oid": ...} is rebuilt into an ObjectId so the filter matches the
		// stored key; any other form is used as the filter value directly.
		if (_id instanceof JSONObject) {
			collection.updateOne(new Document("_id", new ObjectId(((JSONObject) _id).getString("$oid"))),
					new Document("$set", update));
		} else {
			collection.updateOne(new Document("_id", doc.get("_id")), new Document("$set", update));
		}
	}

	/**
	 * 更新多条数据
	 * 
	 * @param collection MongoCollection
	 * @param filter 更新数据过滤
	 * @param update 更新内容
	 */
	protected void updateMany(MongoCollection<Document> collection, Document filter, Document update) {
		if (update.isEmpty()) {
			return;
		}
		setUpdateTime(update);
		changeCalculateState(update);
		collection.updateMany(filter, new Document("$set", update));
	}

	/**
	 * 设置更新时间
	 * 
	 * @param updateData 更新数据
	 */
	private void setUpdateTime(Document updateData) {
		updateData.append("updateTime", mSDF.format(new Date()));
	}

	/**
	 * 改变计算结果状态为已经计算
	 * 
	 * @param updateData 更新数据
	 */
	private void changeCalculateState(Document updateData) {
		updateData.append("notCalculate", false);
	}

	/**
	 * 获取最终的类型标题
	 */
	public abstract String getType();

	/**
	 * 获取最终的标题
	 * 
	 * @return
	 */
	public abstract String getTitle();

	/**
	 * 获取最终的类型标题
	 */
	public String getFinlTitle() {
		return "最终-" + getTitle();
	}

	/**
	 * 获取最终的类型标题
	 */
	public String getFinlTitle(String title) {
		return "最终-" + title;
	}

	/**
	 * 对外接口，计算
	 * 
	 * @param collection MongoCollection
	 * @param doc  需要计算的一条数据 JSONObject
	 */
	public abstract void calculate(MongoCollection<Document> collection, JSONObject doc);

	/**
	 * 获取最终值
	 * 
	 * @param object 数据
	 * @param qcTitle 方案一标题
	 * @param title 方案二标题
	 * @return
	 */
	protected String getFinalValue(JSONObject object, String qcTitle, String title) {
		String qc = object.getString(qcTitle);
		if (qc != null) {
			qc = qc.trim();
		}
		// A missing, blank or "Y" QC value falls back to the trimmed title column, which may
		// itself be null.
		if (HQTools.isEmpty(qc) || qc.equalsIgnoreCase("Y")) {
			// 再取值
			String value = object.getString(title);
			if (value != null) {
				value = value.trim();
			}
			return value;
		}
		return qc;
	}

	/**
	 * 获取单个数据的最终更新
	 * 
	 * @param doc
	 * @return
	 */
	protected Document getUpdateDocumentSingle(JSONObject doc) {
		// Stays empty when doc is null or no final value is found, so updateOne skips the write.
		Document document = new Document();
		/** 是否上QC */
		boolean QCCode = false;
		String result = null;
		if (doc != null) {
			// （1）获取QDC单行审结果；
			String QC = getQDCSingleResult(doc);
			// （2）如果“QDC单行审结果”非空且不等于“Y”，则最终=“QDC单行审结果”；
			if (isVerify(QC))// 不等于Y
			{
				QCCode = true;
				result = QC;
			}
			// （3）如果“QDC单行审结果”等于“Y”，则上QC；
			else {
				// QC is trimmed and non-null here, so it is either "" or "Y"/"y"; only the latter
				// marks the record for QC.
				if (QC.equalsIgnoreCase("Y"))// 等于Y
				{
					QCCode = true;
				}
				// （4）如果“QDC单行审结果”等于空，则最终=“默认单行审结果”
				// 再取值
				result = doc.getString(getTitle());
				if (result != null) {
					result = result.trim();
				}
			}
			// Trace with title T: QC "X" gives QCCode "Q0" and 最终-T "X"; QC "Y" with column " 5 "
			// gives QCCode "Q0" and 最终-T "5"; QC "" with column "5" gives only 最终-T "5"; an empty
			// result drops QCCode as well.
			if (!HQTools.isEmpty(result)) {
				if (QCCode) {
					putQCCode(document, "Q0");
				}
				// 设置最终
				document.put(getFinlTitle(), result);
			}
		}
		return document;
	}

	/**
	 * 加入QC标记
	 * 
	 * @param document
	 * @param code
	 */
	protected void putQCCode(Document document, String code) {
		document.append("QCCode", code);
	}

	/**
	 * 更新多个数据
	 * 
	 * @param documents
	 */
	protected Document getUpdateDocumentMany(JSONObject documents) {
		// A missing "docs" array gives a null target and therefore an empty update.
		JSONArray docs = documents.getJSONArray("docs");
		JSONObject target = findObject(docs);
		return getUpdateDocumentSingle(target);
	}

	/**
	 * 查询目标数据
	 * 
	 * @param docs
	 * @return
	 */
	protected JSONObject findObject(JSONArray docs) {
		JSONObject target = null;
		if (docs == null) {
			return target;
		}
		// （1）查询是否有“QDC单行审结果”非空且不等于“Y”的值，有则选中;
		for (int i = 0; i < docs.size(); i++) {
			JSONObject doc = docs.getJSONObject(i);
			String QC = getQDCSingleResult(doc).trim();
			if (isVerify(QC)) {
				// No pass breaks early, so when several entries qualify the last one is chosen.
				target = doc;
			}
		}
		// （2）没有则查询是否有“QDC单行审结果”等于“Y”的值，有则选中，同时取值到"最终-...."，并上QC；
		if (target == null) {
			for (int i = 0; i < docs.size(); i++) {
				JSONObject doc = docs.getJSONObject(i);
				String QC = getQDCSingleResult(doc).trim();
				if (QC.equalsIgnoreCase("Y")) {
					target = doc;
				}
			}
			// （3）没有则查询是否有“无QDC单行审结果，其他标准值非空”的值，有则选中，取值到“最终-...”；
			if (target == null) {
				for (int i = 0; i < docs.size(); i++) {
					JSONObject doc = docs.getJSONObject(i);
					// This pass reads the subclass's own column, and isVerify still rejects blank
					// and "Y" values there.
					String QC = doc.getString(getTitle());
					if (QC != null && isVerify(QC.trim())) {
						target = doc;
					}
				}
				// （4）没有则选择第1条数据，直接取值到“最终-...”；
				if (target == null) {
					// Reached only when every entry has a blank review result and a missing, blank
					// or "Y" column.
					target = docs.getJSONObject(0);
				}
			}
		}
		return target;
	}

	protected Document getQueryData(String type, Document filter) {
		// Returns null when filter is null or empty, no handler is set, or the reader, the
		// per-type reader or its collection is missing.
		if (filter == null || filter.isEmpty()) {
			return null;
		}
		if (mPreHandler == null) {
			return null;
		}
		DSMongoQtypeReader qtypeReader = (DSMongoQtypeReader) mPreHandler.getMultiQueryReaders().get(QSTABLE_READER);
		if (qtypeReader == null) {
			return null;
		}
		DSMongoReader qReader = qtypeReader.getQtypeReader(type);
		if (qReader == null) {
			return null;
		}
		MongoCollection<Document> collection = qReader.getDbConnection().getDbCollection();
		if (collection == null) {
			return null;
		}
		// Only the first match is returned; no sort is given, so this code does not fix which
		// match comes first.
		MongoCursor<Document> docs = collection.find(filter).iterator();
		if (docs.hasNext()) {
			return docs.next();
		}
		return null;
	}

}
