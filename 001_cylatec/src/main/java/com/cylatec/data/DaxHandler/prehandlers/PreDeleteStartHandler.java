/*
 * Removes every '★' from one column and writes the result to another, leaving the row unchanged
 * when the column is missing or empty.
 */
package com.cylatec.data.DaxHandler.prehandlers;

import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.preprocess.AbsPreprocessHandler;

/**
 * 五角星问题 去除★
 *
 */
public class PreDeleteStartHandler extends AbsPreprocessHandler {
    private String mResultColumnName;
    private String mCheckColumnName;
    @Override
    public void initialize() {

    }

    @Override
    public void setParams(JSONObject params) throws Exception {
        super.setParams(params);
        mResultColumnName = params.getString("resultColumnName");
        mCheckColumnName = params.getString("checkColumnName");
        if (null == mCheckColumnName || null == mResultColumnName) {
            throw new Exception("prehandlers参数resuleColumnName,checkColumnName不能为空");
        }

    }
    @Override
    public JSONObject preprocess(JSONObject object) {
        if (object !=null) {
            String target = object.getString(mCheckColumnName);
            if (target == null || "".equals(target)) {
                return object;
            }
            String result = "";

            // replaceAll takes a regular expression, but '★' has no special meaning there, so
            // every occurrence is removed.
            if (target.indexOf('★') > -1)
            {
                result = target.replaceAll("★","");
            }

            // A value made only of stars, such as "★★", empties the result and so falls back to
            // the original "★★".
            if ("".equals(result)){
                result = target;
            }
            object.put(mResultColumnName,result);
        }
        return object;
    }

}
