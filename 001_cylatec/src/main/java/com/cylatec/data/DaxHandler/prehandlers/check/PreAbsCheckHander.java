/*
 * Base for record checks: setParams reads the checked field name ('title') and an optional output
 * field name ('checkHead'), and preprocess reads that field from each record, asks the subclass's
 * getCheckResult for a status string and writes it back into the same record. The output key comes
 * from getCheckHead, which uses checkHead only when the head passed in is null or empty, and
 * otherwise appends the suffix '状态' to the head.
 */
package com.cylatec.data.DaxHandler.prehandlers.check;

import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.preprocess.AbsPreprocessHandler;

public abstract class PreAbsCheckHander extends AbsPreprocessHandler {
    protected String mTitle;
    protected String mCheckHead;
    public void initialize() {

    }

    @Override
    public void setParams(JSONObject params) throws Exception {
        super.setParams(params);

        mTitle = params.getString("title");
        mCheckHead = params.getString("checkHead");
        if (mTitle == null) {
            throw new Exception("参数‘title’不能为空");
        } else if ("".equals(mTitle) && isNull(mCheckHead) && mTitle == null) {
            throw new Exception("参数‘title’和‘checkHead’不能同时为空");
        }
    }

    public JSONObject preprocess(JSONObject object) {
        // Null or empty records are dropped by returning null; any other record is modified in
        // place and the same object is returned.
        if (object == null || object.isEmpty()) return null;
        String target = getTarget(object);
        String result = getCheckResult(target, object);

        setCheckResult(object, mTitle, result);

        return object;
    }
    protected abstract String getCheckResult(String target, JSONObject object);
    protected String getTarget(JSONObject object) {
        return object.getString(mTitle);
    }
    protected String getData(JSONObject object, String title) {
        return object.getString(title);
    }
    /**
     * Example: head 'age' gives 'age状态'; head '' with checkHead 'flag' gives 'flag'; head '' with
     * no checkHead gives '状态'.
     */
    protected String getCheckHead(String head) {
        if (isNull(head) && mCheckHead != null) {
            return mCheckHead;
        }
        return head + "状态";
    }
    protected void setCheckResult(JSONObject object, String head, String status) {
        object.put(getCheckHead(head), status);
    }
    protected boolean isNull(String target) {
        return target == null || "".equals(target);
    }
    /**
     * Like isNull, but also treats the literal '未提及' as absent, so subclasses can handle that
     * placeholder the same way as a missing value.
     */
    protected boolean isNoSay(String target) {
        return target == null || "".equals(target) || "未提及".equals(target);
    }
}
