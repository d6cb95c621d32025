package com.cylatec.data.DaxHandler.prehandlers;

import com.alibaba.fastjson.JSONObject;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.UpdateOptions;
import com.cylatec.data.DaX.preprocess.AbsPreprocessHandler;
import com.cylatec.data.DaX.reader.DSMongoQtypeReader;
import com.cylatec.data.DaX.reader.DSMongoReader;
import com.cylatec.data.DaxHandler.tools.HQTools;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.bson.BsonDocument;
import org.bson.BsonString;
import org.bson.Document;

/**
 * Writes each record's DQC feedback back to the collection for its Q表类型. Every record returns
 * null.
 */
public class PreRestoreDQCFeedback extends AbsPreprocessHandler {

	private String QSTABLE_READER = "Q系列表";
	private static final SimpleDateFormat mSDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	@Override
	public void initialize() {}

	@Override
	public void setParams(JSONObject params) throws Exception {}

	@Override
	public JSONObject preprocess(JSONObject object) {

		if(object != null && !object.isEmpty()) {
			JSONObject document = object;
			// Records without OID or Q表类型 are skipped with a log line.
			if(!document.containsKey("OID")) {
				System.out.println("不存在OID: " + object);
				return null;
			}
			Object otableType = object.getString("Q表类型");
			if(otableType == null || otableType.equals("")) {
				System.out.println("该条数据没Q表类型 －> object: " + object);
				return null;
			}
			updateFeedback(object, otableType);
		}
		return null;
	}

	protected void updateFeedback(JSONObject object, Object otableType) {
		Document updateFeedback = getUpdateDocument(object, otableType);
		BsonDocument queryDoc = getQueryDocument(object, otableType);

		update2DB(otableType.toString(), queryDoc, updateFeedback, object);
	}

	/**
	 * function: getUpdateDocument
	 * description: 获取待更新的内容
	 *
	 * @param object
	 * @param otableType
	 * @return Document
	 */
	private Document getUpdateDocument(JSONObject object, Object otableType) {
		Document updateFeedback = new Document();
		String time = object.getString("DQC反馈提交时间");
		String beizhu = object.getString("备注");
		// These two fields are always set, so a missing value overwrites the stored one with null.
		updateFeedback.append("DQC反馈提交时间", time);
		updateFeedback.append("备注", beizhu);

		//QC单行审结果需要更新的内容
		String result = object.getString("QC单行审结果");
		// QC单行审结果 is written only when present, but the per-field titles below are written even
		// when null.
		if(result != null) {
			updateFeedback.append("QC单行审结果", result);
		}

		String[] titles = null;
		// Only these four types have per-field results, and other types get just the common
		// fields.
		if("QDR用药".equals(otableType)) {
			titles = getYYUpdateTitles();
		}
		else if("QDI诊断".equals(otableType)) {
			titles = getZDUpdateTitles();
		}
		else if("QLA化验".equals(otableType)) {
			titles = getHYUpdateTitles();
		}
		else if("QSY症状".equals(otableType)) {
			titles = getZZUpdateTitles();
		}
		if(titles != null) {
			for(String title : titles) {
				// 设置需要标注的数据
				setUpdateData(object, updateFeedback, title);
			}
		}
		return updateFeedback;
	}

	/**
	 * function: getYYUpdateTitles
	 * description: QDR用药 需要提取的数据
	 *
	 * @return String[]
	 */
	private String[] getYYUpdateTitles() {
		return new String[] {
				"QC单行审结果（用药名称）",
				"QC单行审结果（用药时间）",
				"QC单行审结果（用药剂量）",
				"QC单行审结果（用药频次）",
				"QC单行审结果（用药方式）",
				"QC单行审结果（时间范围）"
		};
	}

	/**
	 * function: getZDUpdateTitles
	 * description: QDI诊断 需要提取的数据
	 *
	 * @return String[]
	 */
	private String[] getZDUpdateTitles() {
		return new String[] {
				"QC单行审结果（诊断名称）",
				"QC单行审结果（诊断时间）",
				"QC单行审结果（有无诊断）",
				"QC单行审结果（时间范围）",
		};
	}

	/**
	 * function: getHYUpdateTitles
	 * description: QLA化验 需要提取的数据
	 *
	 * @return String[]
	 */
	private String[] getHYUpdateTitles() {
		return new String[] {
				"QC单行审结果（化验名称）",
				"QC单行审结果（化验结果）",
				"QC单行审结果（化验单位）",
				"QC单行审结果（化验时间）",
				"QC单行审结果（化验异常）",
				"QC单行审结果（时间范围）",
				"QC单行审结果（样本）",
				"QC单行审结果（化验异常否定词）"
		};
	}

	/**
	 * function: getZZUpdateTitles
	 * description: QSY症状 需要提取的数据
	 *
	 * @return String[]
	 */
	private String[] getZZUpdateTitles() {
		return new String[] {
				"QC单行审结果（功能/形态中心词）",
				"QC单行审结果（部位中心词）",
				"QC单行审结果（症状时间）",
				"QC单行审结果（症状是否存在）",
				"QC单行审结果（时间范围）",
		};
	}

	/**
	 * function: setUpdateData
	 * description: 设置需要更新的数据
	 *
	 * @param object
	 * @param update
	 * @param title
	 * @return void
	 */
	private void setUpdateData(JSONObject object, Document update, String title) {
		if(HQTools.isEmpty(title)) {
			return;
		}
		String value = object.getString(title);
		update.append(title, value);
	}

	/**
	 * function: getQueryDocument
	 * description: 获取更新整条数据使用的唯一id
	 *
	 * @param object
	 * @param otableType
	 * @return BsonDocument
	 */
	protected BsonDocument getQueryDocument(JSONObject object, Object otableType) {
		BsonDocument queryDoc = new BsonDocument();
		// The four per-field types match by OID alone. The others match by RID, or by OID when
		// there is no RID.
		if(otableType.equals("QDR用药") ||
				otableType.equals("QDI诊断") ||
				otableType.equals("QLA化验") ||
				otableType.equals("QSY症状")) {
			String oid = object.getString("OID");
			queryDoc.append("OID", new BsonString(oid));
			return queryDoc;
		}
		String rid = object.getString("RID");
		if(!HQTools.isEmpty(rid)) {
			queryDoc.append("RID", new BsonString(rid));
		} else {
			// 没有RID时用OID找这一行
			queryDoc.append("OID", new BsonString(object.getString("OID")));
		}
		String typeTitle = null;
		// For these QDO types the type field narrows the match, so rows that share an RID but
		// differ in type stay apart. It is added only when the record has it.
		if("QDO记录时间戳".equals(otableType)) {
			typeTitle = "时间类型";
		}
		else if("QDO地址".equals(otableType)) {
			typeTitle = "地址类型";
		}
		else if("QDO婚姻状况".equals(otableType)) {
			typeTitle = "婚姻类型";
		}
		else if("QDO出生年".equals(otableType)) {
			typeTitle = "时间类型";
		}
		if(typeTitle != null) {
			String type = object.getString(typeTitle);
			if(type != null) {
				queryDoc.append(typeTitle, new BsonString(type));
			}
		}
		return queryDoc;
	}

	/**
	 * function: update2DB
	 * description: 往对应的表内插入反馈数据
	 *
	 * @param type 用于识别到底往哪张表插入反馈数据
	 * @param queryDoc 用于从数据库中查询单条数据
	 * @param updateData 需要更新的内容
	 * @param object 用于获取RID
	 * @return void
	 */
	private void update2DB(String type, BsonDocument queryDoc, Document updateData, JSONObject object) {
		// The "Q系列表" reader resolves the collection for the table type. If either is missing,
		// nothing is written.
		DSMongoQtypeReader qtypeReader = (DSMongoQtypeReader) getMultiQueryReaders().get(QSTABLE_READER);
		if(qtypeReader == null) {
			return;
		}
		DSMongoReader qReader = qtypeReader.getQtypeReader(type);
		if(qReader == null) {
			return;
		}
		MongoCollection<Document> collection = qReader.getDbConnection().getDbCollection();
		String time = mSDF.format(new Date());
		updateData.append("updateTime", time);
		// 判断是新建的还是修改的
		int count = (int) collection.count(queryDoc);
		if(count == 0) {
			updateData.append("createTime", time);
		}
		// notCalculate marks this row, and below every row with the same RID.
		updateData.append("notCalculate", true);
		collection.updateOne(queryDoc, new Document("$set", updateData), new UpdateOptions().upsert(true));
		// 更新同一个RID的所有都不重新计算
		String rid = object.getString("RID");
		if(!HQTools.isEmpty(rid)) {
			Document filter = new Document("RID", rid);
			Document update = new Document("notCalculate", true);
			collection.updateMany(filter, new Document("$set", update));
		}
	}

}
