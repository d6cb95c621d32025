/*
 * Passes each non-empty record to a Standard chosen by the "type" parameter and returns null for
 * every record, so the Standard keeps the results. In setParams the Standard is given this
 * handler. It loads its configuration on the first non-empty record and is told when all documents
 * have been read.
 */
package com.cylatec.data.DaxHandler.prehandlers;

import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.preprocess.AbsPreprocessHandler;
import com.cylatec.data.DaxHandler.prehandlers.standard.Standard;
import com.cylatec.data.DaxHandler.tools.HQTools;

public class PreEntityStandardHandlers extends AbsPreprocessHandler {

    private Standard mStandard;

    private String mType;

    private boolean isInit = true;

    @Override
    public void setParams(JSONObject params) throws Exception {
        super.setParams(params);
        mType = params.getString("type");
        if (mType == null){
            throw new RuntimeException("参数type不能为kong");
        }
        mStandard = Standard.getInstance(mType);

        mStandard.setHandler(this);

    }

    @Override
    public void initialize() {
        if (mType == null){
            throw new RuntimeException("参数type不能为kong");
        }

    }

    @Override
    public JSONObject preprocess(JSONObject object) {
        if (HQTools.isJsonObjectEmpty(object)) return null;

        // Runs once, on the first non-empty record rather than in initialize, and passes no
        // config.
        if(isInit){
            isInit =false;
            mStandard.initConfigData(null);
        }
        mStandard.standard(object);

        return null;
    }

    @Override
    public void onAllDocumentReadComplete() {
        super.onAllDocumentReadComplete();
        // Forwarded after the base class has handled the end-of-read event.
        mStandard.onAllDocumentReadComplete();
    }
}
