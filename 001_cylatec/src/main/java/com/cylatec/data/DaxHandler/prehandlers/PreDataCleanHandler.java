/*
 * Passes each row to a cleaner chosen by the "type" parameter and returns the row after it is
 * cleaned in place. setParams creates the cleaner and hands it all the parameters. On the first
 * preprocess call, the query reader's connection, when present, is given to the cleaner. Empty
 * rows return null.
 */
package com.cylatec.data.DaxHandler.prehandlers;

import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.preprocess.AbsPreprocessHandler;
import com.cylatec.data.DaX.reader.DSMongoReader;
import com.cylatec.data.DaxHandler.clean.DataClean;
import com.cylatec.data.DaxHandler.tools.HQTools;

/**
 * 数据清洗
 */
public class PreDataCleanHandler extends AbsPreprocessHandler {

    /**
     * Set only by setParams, so initialize and preprocess throw if setParams has not run first.
     */
    private DataClean mDataClean;
    private boolean mIsInitDBConnection;

    @Override
    public void setParams(JSONObject params) throws Exception {
        super.setParams(params);

        String type = params.getString("type");
        if(HQTools.isEmpty(type)){
            throw new Exception("参数要清洗数据的类型‘type’不能为空");
        }

        mDataClean = DataClean.createInstance(type);

        mDataClean.setParameter(params);
    }


    @Override
    public void initialize() {
        if(mDataClean == null){
            throw new RuntimeException("预处理器参数‘path’不能为空");
        }
    }

    @Override
    public JSONObject preprocess(JSONObject object) {

        if(mDataClean == null){
            throw new RuntimeException("参数:目标数据‘path’不能为空");
        }

        if(!mIsInitDBConnection){
            // Set before the attempt, so a failed setup is not retried on later rows.
            mIsInitDBConnection = true;
            try {
                // The cast expects the query reader to be a DSMongoReader; a reader of another
                // type ends up in the catch.
                DSMongoReader reader = (DSMongoReader)this.getQueryReader();
                if(reader != null && reader.getDbConnection()!=null){
                    mDataClean.setQueryDBConnection(reader.getDbConnection());
                }

            } catch (Exception e) {
                throw new RuntimeException("配置查询数据库失败");
            }
        }

        // The connection step above runs even when the first row is empty.
        if(HQTools.isJsonObjectEmpty(object)){
            return null;
        }

        mDataClean.clean(object);

        return object;
    }


}
