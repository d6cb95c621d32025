/*
 * Base for data cleaners: a subclass processes one JSON record in clean, possibly using a Mongo
 * connection set beforehand, and createInstance picks the subclass from a type string.
 */
package com.cylatec.data.DaxHandler.clean;

import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.ds.mongo.MDBConnection;

public abstract class DataClean {
    protected MDBConnection mMGDBConnection;
    /**
     * The default ignores the parameter, and subclasses may override it.
     */
    public void setParameter(Object param) {
    }

    public void setQueryDBConnection(MDBConnection conn) {
        mMGDBConnection = conn;
    }

    abstract public void clean(JSONObject jo);

    // "化验" = lab test data, "用药" = medication data
    public static DataClean createInstance(String type) {
        if ("化验".equals(type)) {
            return new HYClean();
        } else if ("用药".equals(type)) {
            return new YYClean();
        } else {
            // Any other type, null included, throws here rather than returning null.
            throw new RuntimeException(type + ":该类型的数据清洗工具不存在！！！");
        }
    }
}
