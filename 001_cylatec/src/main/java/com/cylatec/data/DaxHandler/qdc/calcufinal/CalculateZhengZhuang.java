/*
 * Builds the final symptom fields for function or form word, body-part word, time, presence and
 * time range. Each non-empty value from getFinalValue is set, QC code Q0 is always added, and the
 * update goes through updateOne with doc itself.
 */
package com.cylatec.data.DaxHandler.qdc.calcufinal;

import com.alibaba.fastjson.JSONObject;
import com.mongodb.client.MongoCollection;
import com.cylatec.data.DaxHandler.tools.HQTools;

import org.bson.Document;

public class CalculateZhengZhuang extends FinalCalculate {
    /**
     * Index i here pairs with index i in mTitles. Both arrays hold five entries, and the loop
     * bound comes from this one.
     */
    private String[] mQCTitles = {
            "QC单行审结果（功能/形态中心词）",
            "QC单行审结果（部位中心词）",
            "QC单行审结果（症状时间）",
            "QC单行审结果（症状是否存在）",
            "QC单行审结果（时间范围）"
    };

    private String[] mTitles = {
            "功能/形态中心词",
            "部位中心词",
            "症状时间",
            "症状是否存在",
            "时间范围"
    };

    @Override
    public String getType() {
        return "QSY症状";
    }

    @Override
    public String getTitle() {
        return "症状";
    }

    @Override
    public void calculate(MongoCollection<Document> collection, JSONObject doc) {
        Document update = getUpdateDocumentSingle(doc);
        // The whole doc is passed rather than RID criteria, unlike the demographic types.
        updateOne(collection, doc, update);
    }


    @Override
    protected Document getUpdateDocumentSingle(JSONObject object) {
        Document update = new Document();
        if (object == null) {
            return update;
        }

        for (int i = 0; i < mQCTitles.length; i++) {
            String v = getFinalValue(object, mQCTitles[i], mTitles[i]);
            // Empty values are skipped, so their final fields are not written. Q0 is still added
            // even if every value was empty.
            if (!HQTools.isEmpty(v)) {
                update.append(getFinlTitle(mTitles[i]), v);
            }
        }

        putQCCode(update, "Q0");

        return update;
    }
}
