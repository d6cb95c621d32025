/*
 * Status rule for fields where an empty value or the placeholder '未提及' counts as missing: a
 * missing value is Normal only when isNormalType matches the record and Abnormal otherwise, while
 * a present value goes to the subclass's getSayStatus.
 */
package com.cylatec.data.DaxHandler.prehandlers.check;

import com.alibaba.fastjson.JSONObject;

public abstract class PreAbsCheckNoSayHandler extends PreAbsCheckHandler {
    @Override
    protected int getStatus(String target, JSONObject object) {
        int state = TYPEN;
        if (isNoSay(target)) {
            if (isNormalType(object)) {
                state = TYPEN;
            } else {
                state = TYPEA;
            }
        } else {
            state = getSayStatus(target, object);
        }
        return state;
    }

    protected abstract int getSayStatus(String target, JSONObject object);

}
