/*
 * Accepts a present value only if it exactly matches one of the configured 'words', case included.
 * Any other present value is Abnormal, and missing or '未提及' values follow the no-say rule. An
 * empty 'words' array passes setParams and makes every present value Abnormal.
 */
package com.cylatec.data.DaxHandler.prehandlers.check;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class PreCheckFixedWordsHandler extends PreAbsCheckNoSayHandler {

    protected JSONArray mWords;
    @Override
    public void setParams(JSONObject params) throws Exception {
        super.setParams(params);

        mWords = params.getJSONArray("words");
        if (mWords == null) {
            throw new Exception("参数'words'不能为空");
        }
    }

    @Override
    protected int getSayStatus(String target, JSONObject object) {
        boolean isFixedWord = false;
        for (int i = 0; i < mWords.size(); i++) {
            if (target.equals(mWords.getString(i))) {
                isFixedWord = true;
                break;
            }
        }
        return isFixedWord ? TYPEN : TYPEA;
    }
}
