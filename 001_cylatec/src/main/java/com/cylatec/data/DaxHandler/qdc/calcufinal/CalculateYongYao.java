/*
 * Builds the final medication fields from paired title arrays taken from OTableTypes. Each
 * non-empty value from getFinalValue is set, QC code Q0 is always added, and the update goes
 * through updateOne with doc itself.
 */
package com.cylatec.data.DaxHandler.qdc.calcufinal;

import com.alibaba.fastjson.JSONObject;
import com.mongodb.client.MongoCollection;
import com.cylatec.data.DaxHandler.tools.HQTools;
import com.cylatec.data.DaxHandler.tools.OTableTypes;

import org.bson.Document;

public class CalculateYongYao extends FinalCalculate {
    private String[] mQCTitles;

    private String[] mTitles;

    /**
     * Both arrays are shared references from OTableTypes, and the loop pairs them by index.
     * TITLES_YY must be at least as long as TITLES_YY_QC.
     */
    public CalculateYongYao() {
        mQCTitles = OTableTypes.TITLES_YY_QC;
        mTitles = OTableTypes.TITLES_YY;
    }

    @Override
    public String getType() {
        return "QDR用药";
    }

    @Override
    public String getTitle() {
        return "用药";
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
