/*
 * Decides whether one Q-series record is abnormal and collects the fields to save. checkData
 * clears mUpdate, runs the subclass's check, and returns what setResult, setAbnormal or setDelete
 * recorded, or null when nothing was flagged. Those setters also write the same field into the
 * input JSON. Shared helpers treat null, "", "Y" and "未提及" as normal and validate "yyyy-MM-dd
 * HH:mm:ss" strings. They also classify name fields, counting same-RID records through the
 * handler's reader when the name is "实体抓取错误". createInstance maps a table-type string to its
 * checker.
 */
package com.cylatec.data.DaxHandler.qdc.checkabnormal;

import com.alibaba.fastjson.JSONObject;
import com.mongodb.client.MongoCollection;
import com.cylatec.data.DaX.ds.mongo.MDBConnection;
import com.cylatec.data.DaX.preprocess.AbsPreprocessHandler;
import com.cylatec.data.DaX.reader.DSMongoReader;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.bson.Document;

/**
 * 检查异常类型
 * 
 * 输入项与输出项接口说明： 输入项： 
 * 输入内容：[Q系列表]一条表格数据，比如[Q日程系列表]中的一条。
 * 输出内容： 
 * （1）[Q系列表]数据异常情况[数据异常]； 正常状态：数据为空，Y，未提及，正常内容 
 *    异常状态：非上面的情况
 * 
 * 
 *
 */
public abstract class CheckAbnormal {
	/* 时间格式长度 */
	protected int mTimeFormatLen = 19;
	/** 时间格式 */
	protected SimpleDateFormat mSDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/* 处理对象 */
	protected AbsPreprocessHandler mPHandler;
	/* 数据异常标题 */
	public final static String TITLE_ABNORMAL = "数据异常";
	/* 异常删除标题 */
	public final static String TITLE_DELETE = "异常删除";

	/**
	 * CheckBirthYear uses this only as a non-null marker; it is not written to the update.
	 */
	protected String RESULT_CANTKNOW = "无法识别";

	/* 没有异常 */
	public final static int ABNORMAL_TYPE_ZC = 0;
	/* 数据异常 */
	public final static int ABNORMAL_TYPE_YC = 1;

	// ID表示是用_id表示
	// YY表示用药
	// HY表示化验
	// ZZ表示症状
	// ZD表示诊断

	/** 结果,需要保存的内容 */
	protected Document mUpdate;

	/**
	 * 检查数据
	 * 
	 * @param doc 数据
	 */
	public abstract void check(JSONObject doc);

	/**
	 * 设置处理对象
	 * 
	 * @param handler
	 */
	public void setHandler(AbsPreprocessHandler handler) {
		mPHandler = handler;
	}

	/**
	 * 检查数据，并返回更新的数据体
	 * 
	 * @param doc
	 * @return
	 */
	public Document checkData(JSONObject doc) {
		// Reset first because setUpdateData reuses any existing Document; without it, fields from
		// the previous record would be returned again.
		mUpdate = null;
		check(doc);
		return mUpdate;
	}

	/**
	 * 设置结果
	 * 
	 * @param doc
	 * @param title
	 * @param type
	 */
	public void setResult(JSONObject doc, String title, Object type) {
		doc.put(title, type);
		setUpdateData(title, type);
	}

	/**
	 * 设置删除
	 * 
	 * @param doc
	 * @param type
	 */
	public void setDelete(JSONObject doc, Object type) {
		setResult(doc, TITLE_DELETE, type);
	}

	/**
	 * 异常只能数据异常
	 * 
	 * @param doc 数据
	 * @param type 类型
	 */
	public void setAbnormal(JSONObject doc, Object type) {
		doc.put(TITLE_ABNORMAL, type);
		setUpdateData(TITLE_ABNORMAL, type);
	}

	/**
	 * 设置更新数据
	 * 
	 * @param title 更新项标识
	 * @param value 更新项值
	 */
	public void setUpdateData(String title, Object value) {
		// Created lazily, so checkData returns null when nothing was flagged.
		if (mUpdate == null) {
			mUpdate = new Document();
		}
		mUpdate.put(title, value);
	}

	/**
	 * 返回更新项
	 * 
	 * @return
	 */
	public Document getUpdate() {
		return mUpdate;
	}

	public String toString() {
		return super.toString();
	}

	/**
	 * 判断是否是正常类型，如果正常（空，Y，未提及）返回true，否则返回false
	 * 
	 * @param value 值
	 */
	public boolean isY(String value) {
		if (value == null) {
			return true;
		}
		// Exact, case-sensitive match with no trimming, so "y" and " Y" are not treated as normal.
		return "Y".equals(value) || "".equals(value) || "未提及".equals(value);
	}

	/**
	 * 获取MongoDBCollection
	 */
	public MongoCollection<Document> getMGDBCollection() {
		// Needs setHandler to have been called with a handler whose reader is a DSMongoReader.
		MDBConnection connection = ((DSMongoReader) mPHandler.getReader()).getDbConnection();
		return connection.getDbCollection();
	}

	/**
	 * 获取实例数
	 * 
	 * @param doc
	 * @return
	 */
	protected long getEntityCount(JSONObject doc) {
		String RID = doc.getString("RID");
		if (RID == null) {
			return 0;
		}
		Document query = new Document("RID", RID);
		MongoCollection<Document> collection = getMGDBCollection();
		return collection.count(query);
	}

	/**
	 * 时间格式是否正确
	 * 
	 * @return
	 */
	protected boolean isTimeFormatOK(String value) {
		if (value == null) {
			return true;
		}
		if (isY(value)) {
			return true;
		}
		//未提及
		if (!"未提及".equals(value)) {
			// 19 is the length of "yyyy-MM-dd HH:mm:ss" output: 10 date characters, a space and 8
			// time characters, so a date-only value of length 10 fails here.
			if (value.length() != mTimeFormatLen) {
				return false;
			} else {
				Date date = null;
				try {
					date = mSDF.parse(value);
				} catch (Exception e) {
					date = null;
				}
				if (date == null) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * 检查数据名字
	 * 
	 * @param doc
	 * @return 1是异常，2是删除+异常，0是正常
	 */
	protected int checkDataName(JSONObject doc, String nameTitle) {
		String name = doc.getString(nameTitle);

		// "非未提及" always gives 1. "实体抓取错误" gives 1 when exactly one record has this RID, 2 when
		// several do, and 0 when none do or RID is missing. Any other or null name gives 0.
		if (name != null) {
			if ("非未提及".equals(name)) {
				return CheckAbnormal.ABNORMAL_TYPE_YC;
			}
			if ("实体抓取错误".equals(name)) {
				long count = getEntityCount(doc);
				if (count == 1) {
					return CheckAbnormal.ABNORMAL_TYPE_YC;
				}
				// 大于1的时候要进行删除
				else if (count > 1) {
					return 2;
				}
			}
		}
		return CheckAbnormal.ABNORMAL_TYPE_ZC;
	}

	/**
	 * 工厂方法
	 */
	public static CheckAbnormal createInstance(Object otableType) {
		// Matching is by exact string equality. A null or unmatched type throws RuntimeException,
		// and "QDO饮酒" gets CheckYinJiu, a subclass of CheckXiYan.
		if (otableType == null) {
			throw new RuntimeException("没有找到类型:" + otableType);
		}
		if ("QDO记录时间戳".equals(otableType)) {
			return new CheckRtimestamp();
		} else if ("QDO出生年".equals(otableType)) {
			return new CheckBirthYear();
		} else if ("QDO婚姻状况".equals(otableType)) {
			return new CheckMarriages();
		} else if ("QDO性别".equals(otableType)) {
			return new CheckGender();
		} else if ("QDO吸烟".equals(otableType)) {
			return new CheckXiYan();
		} else if ("QDO饮酒".equals(otableType)) {
			return new CheckYinJiu();
		} else if ("QDI诊断".equals(otableType)) {
			return new CheckZhenDuan();
		} else if ("QLA化验".equals(otableType)) {
			return new CheckHuaYan();
		} else if ("QDR用药".equals(otableType)) {
			return new CheckYongYao();
		} else if ("QSY症状".equals(otableType)) {
			return new CheckZhengZhuang();
		} else {
			throw new RuntimeException("没有找到类型:" + otableType);
		}
	}

}
