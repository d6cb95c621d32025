/*
 * Turns one record into a single tab-separated text line stored under "info" in a new JSONObject.
 * The key and value field names come from setParams, and setParams throws if either is missing.
 */
package com.cylatec.data.DaxHandler.prehandlers;

import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.preprocess.AbsPreprocessHandler;

/**
 * 将Excel数据转为TXT数据答案文档
 *
 */
public class PreTranZXExcelToTxtHandler extends AbsPreprocessHandler {

    private String mKey = null;

    private String mValue = null;

    public void setParams(JSONObject params) throws Exception{
        super.setParams(params);
        mKey = params.getString("key");
        mValue = params.getString("value");

        if(mKey == null || mValue == null)
            throw new Exception("参数'target'或'result'不能为空");
    }

    public JSONObject preprocess(JSONObject object) {
        String key = object.getString(mKey);

        // A record without the key field returns null.
        if(key == null) return null;

        String code = null;
        // When the value field is 编码, its integer is zero-padded to three digits with a platform
        // line separator, so 7 becomes "007". Otherwise the text is followed by "\n".
        if("编码".equals(mValue)){
            int num = object.getIntValue(mValue);
            code = String.format("%03d%n", num);
        }else{
            code = object.getString(mValue) + "\n";
        }

        String info = key + "\t" + code;

        // The returned object holds only info; the input record's other fields are not carried
        // over.
        JSONObject obj = new JSONObject();
        obj.put("info", info);

        return obj;
    }

    public void initialize() {

    }
}
