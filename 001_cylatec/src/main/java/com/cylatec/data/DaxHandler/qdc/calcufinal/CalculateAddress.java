/*
 * Builds the single-row update for the address type. It passes that update to updateMany with
 * criteria made from both the record's RID and its 地址类型 value, so each address type of a record is
 * matched separately.
 */
package com.cylatec.data.DaxHandler.qdc.calcufinal;

import com.alibaba.fastjson.JSONObject;
import com.mongodb.client.MongoCollection;

import java.util.HashMap;
import java.util.Map;

import org.bson.Document;

public class CalculateAddress extends FinalCalculate {
    @Override
    public String getType() {
        return "QDO地址";
    }

    @Override
    public String getTitle() {
        return "地址值";
    }

    @Override
    public void calculate(MongoCollection<Document> collection, JSONObject doc) {
        Document update = getUpdateDocumentSingle(doc);

        // 地址类型 is copied from doc as it is, so a missing value puts a null into the criteria.
        Map<String, Object> map = new HashMap<>();
        map.put("RID", doc.get("RID"));
        map.put("地址类型", doc.get("地址类型"));

        updateMany(collection, new Document(map), update);
    }
}
