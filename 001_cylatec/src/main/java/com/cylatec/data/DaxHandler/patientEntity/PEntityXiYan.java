/*
 * Resolves a yes/no smoking answer from the final-field tally, where 有 outranks 无 whatever their
 * counts. The drinking subclass reuses this logic with other titles and codes.
 */
package com.cylatec.data.DaxHandler.patientEntity;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Iterator;

/**
 * 病人实体——吸烟
 * 输入= 有，无
 * 输出： 吸烟：有/无/未提及
 *
 */
public class PEntityXiYan extends PEntityAbs {

    /**
     * CIGARETTES0 means 有, 1 means 无, and 2 means no value was found.
     */
    protected String[] mCodes = { "CIGARETTES0", "CIGARETTES1", "CIGARETTES2" };

    @Override
    protected String getEntityTitle() {
        return "吸烟";
    }

    @Override
    protected String getEntityFinalTitle() {
        return "最终-吸烟";
    }

    @Override
    protected JSONObject getEntity(JSONObject json, JSONArray array) {
        JSONObject object = new JSONObject();
        int size = json.keySet().size();
        if (size == 0) {
            setEntity(object, getNoSay(), mCodes[2], getRid(array.getJSONObject(0)));
            return object;
        }

        Iterator<String> keys = json.keySet().iterator();
        boolean isYes = false;
        boolean isNo = false;
        while (keys.hasNext()) {
            String key = keys.next();
            if ("有".equals(key)) {
                isYes = true;
            } else if ("无".equals(key)) {
                isNo = true;
            }
        }
        // If the tally holds only values other than 有 and 无, no keys are written and the entity
        // comes back empty.
        if (isYes) {
            setEntityByKey(json, "有", object, mCodes[0]);
        } else if (isNo) {
            setEntityByKey(json, "无", object, mCodes[1]);
        }
        return object;
    }

}
