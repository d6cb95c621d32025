/*
 * Computes the final record timestamp through getUpdateDocumentMany. The result is applied with
 * RID-only criteria, and a length rule is added to validation.
 */
package com.cylatec.data.DaxHandler.qdc.calcufinal;

import com.alibaba.fastjson.JSONObject;
import com.mongodb.client.MongoCollection;

import org.bson.Document;

public class CalculateRtimestamp extends FinalCalculate {
    @Override
    public String getType() {
        return "QDO记录时间戳";
    }

    @Override
    public boolean isVerify(String value) {
        // The parent check must pass first, and then the value must be exactly 19 characters long.
        // Any longer or shorter value fails.
        return super.isVerify(value) && value.length() == 19;
    }

    @Override
    public void calculate(MongoCollection<Document> collection, JSONObject doc) {
        Document update = getUpdateDocumentMany(doc);
        updateMany(collection, new Document("RID", doc.get("RID")), update);
    }

    @Override
    public String getTitle() {
        return "记录时间戳";
    }
}
