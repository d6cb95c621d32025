/*
 * Builds the final lab-test fields. For each paired title it takes the value from getFinalValue,
 * skips empty values, and always adds QC code Q0. It then applies the update through updateOne
 * with doc itself as the first argument.
 */
package com.cylatec.data.DaxHandler.qdc.calcufinal;

import com.alibaba.fastjson.JSONObject;
import com.mongodb.client.MongoCollection;
import com.cylatec.data.DaxHandler.tools.HQTools;

import org.bson.Document;

public class CalculateHuaYan extends FinalCalculate {
    /**
     * Index i here pairs with index i in mTitles. The loop bound comes from this array, so mTitles
     * must be at least as long.
     */
    private String[] mQCTitles = {
            "QC单行审结果（化验名称）",
            "QC单行审结果（化验结果）",
            "QC单行审结果（化验单位）",
            "QC单行审结果（化验时间）",
            "QC单行审结果（化验异常）",
            "QC单行审结果（时间范围）",
            "QC单行审结果（样本）",
            "QC单行审结果（化验异常否定词）"
    };

    private String[] mTitles = {
            "化验名称",
            "化验结果",
            "化验单位",
            "化验时间",
            "化验异常",
            "时间范围",
            "样本",
            "化验异常否定词"
    };

    @Override
    public String getType() {
        return "QLA化验";
    }

    @Override
    public String getTitle() {
        return "化验";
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
            // Empty values are left out, so those final fields are not written. Q0 is still added
            // below even when no field was set.
            if (!HQTools.isEmpty(v)) {
                update.append(getFinlTitle(mTitles[i]), v);
            }
        }

        putQCCode(update, "Q0");

        return update;
    }
}
