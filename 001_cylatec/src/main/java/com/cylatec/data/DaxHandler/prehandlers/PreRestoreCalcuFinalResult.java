/*
 * Hands each record to CalcuFinal.calculate, together with the Mongo collection named by the
 * record's Q表类型 field, taken from this handler's reader.
 */
package com.cylatec.data.DaxHandler.prehandlers;

import com.alibaba.fastjson.JSONObject;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.cylatec.data.DaX.preprocess.AbsPreprocessHandler;
import com.cylatec.data.DaX.reader.DSMongoReader;
import com.cylatec.data.DaX.reader.DSReader;
import com.cylatec.data.DaxHandler.qdc.calcufinal.CalcuFinal;

import org.bson.Document;

public class PreRestoreCalcuFinalResult extends AbsPreprocessHandler {

    public void initialize() {
    }

    @Override
    public void setParams(JSONObject params) throws Exception {

    }

    @Override
    public JSONObject preprocess(JSONObject object) {
        if(object == null || object.isEmpty()){
            return null;
        }

        String otableType;

        otableType = object.getString("Q表类型");

        DSReader reader = getReader();
        // The reader's connection is used as a MongoDatabase, so only a Mongo reader is accepted.
        if(reader instanceof DSMongoReader) {
            MongoDatabase mongoDatabase = (MongoDatabase) getReader().getConnection();
            MongoCollection<Document> mongoCollection = mongoDatabase.getCollection(otableType);
            CalcuFinal.calculate(otableType,mongoCollection,object,this);
        }else{
            throw new RuntimeException("Reader类型错误，不是mongoReader");
        }
        // Null is returned in every case, including empty input, so no record is handed back from
        // here.
        return null;
    }
}
