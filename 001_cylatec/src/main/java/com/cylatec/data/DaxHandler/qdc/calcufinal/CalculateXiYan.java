/*
 * Builds the single-row update for smoking and passes it to updateMany with criteria holding only
 * the record's RID, so all matches get the same value.
 */
package com.cylatec.data.DaxHandler.qdc.calcufinal;

import com.alibaba.fastjson.JSONObject;
import com.mongodb.client.MongoCollection;

import org.bson.Document;

public class CalculateXiYan extends FinalCalculate {
    @Override
    public String getType() {
        return "QDO吸烟";
    }

    @Override
    public String getTitle() {
        return "吸烟";
    }

    @Override
    public void calculate(MongoCollection<Document> collection, JSONObject doc) {
        Document update = getUpdateDocumentSingle(doc);
        updateMany(collection, new Document("RID", doc.get("RID")), update);
    }

}
