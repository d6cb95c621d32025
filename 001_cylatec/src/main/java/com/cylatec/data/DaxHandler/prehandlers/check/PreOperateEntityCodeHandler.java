/*
 * Handles each record according to the configured type: it either turns the record into an entity
 * document (entityId, name, code, modifyTime) or drops records already known in MongoDB. setParams
 * validates the type and the three field names. preprocess drops records without an id; in update
 * mode it builds the entity, and in any other accepted mode it looks up the id through the query
 * reader's Mongo connection. There it passes the record on unless a stored entity with the same
 * name already has code Q1.
 */
package com.cylatec.data.DaxHandler.prehandlers.check;

import com.alibaba.fastjson.JSONObject;
import com.mongodb.client.MongoCursor;
import com.cylatec.data.DaX.ds.mongo.MDBConnection;
import com.cylatec.data.DaX.preprocess.AbsPreprocessHandler;
import com.cylatec.data.DaX.reader.DSMongoReader;
import com.cylatec.data.DaxHandler.tools.HQTools;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Objects;

import org.bson.Document;

/*
 * 更新或过滤实体数据
 */
public class PreOperateEntityCodeHandler extends AbsPreprocessHandler {
    private String mIdTitle; // 字段主键
    private String mNameTitle; // 字段名称
    private String mCodeTitle; // 字段标签

    /**
     * Created only in update mode, the only mode that formats times.
     */
    private SimpleDateFormat mSDF;

    private String mType; // 操作类型
    /**
     * Fetched from the query reader on the first lookup and reused afterwards.
     */
    private MDBConnection mMGDBConnection;

    public void initialize() {

    }

    @Override
    public void setParams(JSONObject pParams) throws Exception {
        super.setParams(pParams);
        mType = pParams.getString("type");
        if (mType == null) {
            throw new Exception("参数实体代码操作类型 ‘type’ 不能为空");
        }
        // The test passes when type is a substring of 过滤更新, so both 过滤 and 更新 are accepted; any
        // value other than 更新 is handled as filtering.
        if(!"过滤更新".contains(mType)) {
            throw new Exception("参数实体代码操作类型 type=" + mType + "不存在");
        }

        mIdTitle = pParams.getString("idTitle");
        mNameTitle = pParams.getString("nameTitle");
        mCodeTitle = pParams.getString("codeTitle");
        if (mIdTitle == null || mNameTitle == null || mCodeTitle == null) {
            throw new Exception("参数‘idTitle’，‘nameTitle’，‘codeTitle’不能为空");
        }

        if ("更新".equals(mType)) {
            mSDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        }
    }

    public JSONObject preprocess(JSONObject pData) {
        if (pData == null || pData.isEmpty()) {
            return null;
        }
        String id = pData.getString(mIdTitle);
        // Records without a primary key are dropped in both modes.
        if (HQTools.isNull(id)) { // 判断主键存在性
            return null;
        }
        String name = pData.getString(mNameTitle);
        String code = pData.getString(mCodeTitle);
        if ("更新".equals(mType)) {
            return handlerUpdate(id,name,code);
        }else {
            return handlerFilter(pData,id, name, code);
        }
    }

    /*
     * 更新数据
     */
    private JSONObject handlerUpdate(String id, String name, String code) {
        JSONObject entity = new JSONObject();

        entity.put("entityId", id);
        entity.put("name", name);
        entity.put("code", code);

        // modifyTime is the current time, formatted as yyyy-MM-dd HH:mm:ss in the JVM default time
        // zone.
        String time = mSDF.format(Calendar.getInstance().getTime());
        entity.put("modifyTime", time);
        return entity;
    }

    private JSONObject handlerFilter(JSONObject data,String id, String name, String code) {
        // When no query reader is available the lookup also returns null, so the record is kept.
        JSONObject entity = findDataById(id);
        if (entity == null) { // 不存在该对象，说明是新数据，直接添加
            return data;
        }
        if (!Objects.equals(name, entity.getString("name"))) { // 存在但名字不一样，说明是新数据，直接添加
            return data;
        }
        if ("Q1".equals(entity.getString("code"))) { // 名字一样，但是已经是Q1，那说明不需要添加了
            return null;
        }
        return data; // 名字一样，不是Q1的，继续添加
    }

    /*
     * 通过主键找到数据
     */
    private JSONObject findDataById(String id) {
        if (mMGDBConnection == null) {
            Object pReader = this.getQueryReader();
            if (pReader == null) {
                return null;
            }
            // The reader is cast to DSMongoReader; its connection is cached so later lookups skip
            // this step.
            mMGDBConnection = ((DSMongoReader) pReader).getDbConnection();
        }
        Document document = new Document();
        document.append("entityId", id);

        MongoCursor<Document> docs = mMGDBConnection.getDbCollection().find(document).iterator();

        // Only the first stored document with this entityId is used.
        if (docs.hasNext()) {
            return JSONObject.parseObject(docs.next().toJson());
        }
        return null;
    }

}
