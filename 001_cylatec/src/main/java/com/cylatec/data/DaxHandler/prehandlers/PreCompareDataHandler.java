/*
 * Compares each incoming row with a MongoDB record and reports the first difference it finds. The
 * collection comes from the "compareDB" reader and is fetched on the first preprocess call. The
 * row's "患者" value is looked up as "PID". Every other field is compared as a string with the
 * record field named in mKeyMapping, or with the field of the same name when the column is not
 * mapped. A missing record or a mismatch produces a small report object, which is also printed,
 * and a fully matching row produces null. The counters persist across calls and are printed once
 * by onAllDocumentReadComplete.
 */
package com.cylatec.data.DaxHandler.prehandlers;

import com.alibaba.fastjson.JSONObject;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.cylatec.data.DaX.ds.mongo.MDBConnection;
import com.cylatec.data.DaX.preprocess.AbsPreprocessHandler;
import com.cylatec.data.DaX.reader.DSMongoReader;
import com.cylatec.data.DaxHandler.tools.HQTools;

import java.util.Set;

import org.bson.Document;

/**
 * 数据对比
 * Excel和数据库进行数据对比
 *
 */
public class PreCompareDataHandler extends AbsPreprocessHandler {

    /**
     * Set by initCollection on first use rather than at setup, so the reader map only has to be
     * filled before the first row arrives.
     */
    protected MongoCollection<Document> mDataMongoCollection;
    /**
     * Counts non-empty rows, including rows later dropped for a blank "患者"; mNotFoundCount counts
     * rows with no record, and mRepeatCount counts rows that stopped on a differing field.
     */
    private int mCount;
    private int mNotFoundCount;
    private int mRepeatCount;

    /**
     * Maps a row column name to a record field name for the six columns whose names differ;
     * lookups fall back to the column name itself.
     */
    private JSONObject mKeyMapping;

    @Override
    public void setParams(JSONObject params) throws Exception {
        super.setParams(params);
    }

    @Override
    public void initialize() {

        mKeyMapping = new JSONObject();
        mKeyMapping.put("出生年份","出生年");
        mKeyMapping.put("婚姻","婚姻状况");
        mKeyMapping.put("婚姻取值代码","婚姻状况取值代码");
        mKeyMapping.put("婚姻取值RID","婚姻状况取值RID");
        mKeyMapping.put("是否吸烟","吸烟");
        mKeyMapping.put("是否饮酒","饮酒");
    }

    @Override
    public JSONObject preprocess(JSONObject object) {

        if (mDataMongoCollection == null) {
            initCollection();
        }

        // Null or empty rows are not counted and return null.
        if(object != null && !object.isEmpty()){
            mCount++;
            JSONObject result;
            String PID = object.getString("患者");

            if(HQTools.isEmpty(PID)){
                return null;
            }

            // searchInDB applies limit(1), so only the first matching record is compared even if
            // several share the PID.
            JSONObject person = searchInDB("PID", PID);
            if(person == null){
                mNotFoundCount++;
                result = new JSONObject();
                result.put("PID",PID);
                result.put("key", "未在数据库中找到");
                System.out.println(result.toJSONString());
                return result;
            }

            Set<String> keys = object.keySet();

            // Returns on the first differing key, so each row reports and counts at most one
            // difference.
            for(String key : keys){
                if("患者".equals(key)){
                    continue;
                }

                String dbKey = mKeyMapping.getString(key);
                if(dbKey == null){
                    dbKey = key;
                }

                // Both sides go through getString, so a number 1980 stored in the record matches
                // the text "1980" in the row.
                if(!object.getString(key).equals(person.getString(dbKey))){
                    mRepeatCount++;
                    result = new JSONObject();
                    result.put("PID",PID);
                    result.put("key",key);
                    result.put("Excel值",object.getString(key));
                    result.put("数据库值",person.getString(dbKey));
                    System.out.println(result.toJSONString());
                    return result;
                }
            }
        }

        return null;
    }


    /**
     * Wraps the first document whose field equals the value in a JSONObject, or returns null when
     * none matches.
     */
    protected JSONObject searchInDB(String key, String value) {
        Document filter = new Document(key, value);
        MongoCursor<Document> docs = mDataMongoCollection.find(filter).limit(1).iterator();
        if (docs.hasNext()) {
            return new JSONObject(docs.next());
        }

        return null;

    }

    @Override
    public void onAllDocumentReadComplete() {
        System.out.println("共对比数据 " + mCount + " 条,其中未在数据库中查询到 " + mNotFoundCount + " 条,重复数据 "+mRepeatCount+" 条");
    }


    /**
     * Throws when no "compareDB" reader is configured, which aborts the first preprocess call.
     */
    private void initCollection() {
        DSMongoReader hisprodb = (DSMongoReader) getMultiQueryReaders().get("compareDB");
        if (hisprodb == null) {
            throw new RuntimeException("compareDB不能为空");
        }
        MDBConnection connection = hisprodb.getDbConnection();
        mDataMongoCollection = connection.getDbCollection();
    }
}
