/*
 * Status rule where only a null or empty value counts as missing: such a value is Normal when
 * isNormalType matches the record and Abnormal otherwise; any other value, even '未提及', goes to
 * getValueStatus.
 */
package com.cylatec.data.DaxHandler.prehandlers.check;

import com.alibaba.fastjson.JSONObject;

public abstract class PreAbsCheckNullHandler extends PreAbsCheckHandler {
    @Override
    protected int getStatus(String target, JSONObject object) {
        int state = TYPEN;
        if (isNull(target)) {
            if (isNormalType(object)) {
                state = TYPEN;
            } else {
                state = TYPEA;
            }
        } else {
            state = getValueStatus(target, object);
        }
        return state;
    }

    protected abstract int getValueStatus(String target, JSONObject object);

}
