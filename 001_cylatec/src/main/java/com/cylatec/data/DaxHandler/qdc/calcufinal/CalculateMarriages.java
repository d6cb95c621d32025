/*
 * Computes the final marital status through getUpdateDocumentMany and applies it with RID-only
 * criteria. It narrows validity to a fixed list of accepted values.
 */
package com.cylatec.data.DaxHandler.qdc.calcufinal;

import com.alibaba.fastjson.JSONObject;
import com.mongodb.client.MongoCollection;

import org.bson.Document;

public class CalculateMarriages extends FinalCalculate {

    @Override
    public String getType() {
        return "QDO婚姻状况";
    }

    @Override
    public String getTitle() {
        return "婚姻状况";
    }

    @Override
    public boolean isVerify(String value) {
        // The match is exact and case-sensitive, so a value with extra spaces fails. The parent's
        // own check is not called here.
        String[] cRange = new String[]{"未婚", "已婚", "丧偶", "离婚", "未提及", "未说明的婚姻状况"};
        boolean legal = false;
        for (int i = 0; i < cRange.length; i++) {
            if (value.equals(cRange[i])) {
                legal = true;
                break;
            }
        }

        return legal;
    }

    @Override
    public void calculate(MongoCollection<Document> collection, JSONObject doc) {
        Document update = getUpdateDocumentMany(doc);

        updateMany(collection, new Document("RID", doc.get("RID")), update);
    }

}
