/*
 * Resolves marital status from the raw 婚姻状况 field rather than the final-title field. 未说明的婚姻状况 is
 * treated as the weakest value: it is used only when it is the sole value. Otherwise it is
 * dropped, and counts and then times decide, as in the gender rule.
 */
package com.cylatec.data.DaxHandler.patientEntity;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

/**
 * 病人实体——婚姻
 * 输入 婚姻状况：未说明的婚姻状况：1 离婚2 离婚2 已婚3/初婚
 * 输出 婚姻状况：离婚
 *
 *
 */
public class PEntityMarriage extends PEntityAbs {

    /**
     * 0 means none, 1 only the unspecified value, 2 a single specific value, 3 a unique highest
     * count, 4 a count tie settled by the latest time, and 5 a tie on time as well.
     */
    protected String[] mCodes = { "MARRIAGE0", "MARRIAGE1", "MARRIAGE2", "MARRIAGE3", "MARRIAGE4",
            "MARRIAGE5" };

    @Override
    protected String getEntityTitle() {
        return "婚姻状况";
    }

    @Override
    protected String getEntityFinalTitle() {
        return "最终-婚姻状况";
    }

    @Override
    public JSONObject getPatientEntity(JSONArray array) {
        JSONObject valueObj = getEntityValue(array, "婚姻状况");
        return getEntity(valueObj, array);
    }

    @Override
    protected JSONObject getEntity(JSONObject json, JSONArray array) {
        JSONObject object = new JSONObject();
        int size = json.keySet().size();
        if (size == 0) {
            setEntity(object, getNoSay(), mCodes[0], getRid(array.getJSONObject(0)));
            return object;
        }
        Iterator<String> keys = json.keySet().iterator();
        if (size == 1) {
            String key = keys.next();
            String code = "未说明的婚姻状况".equals(key) ? mCodes[1] : mCodes[2];
            setEntityByKey(json, key, object, code);
        } else {
            // 去除未说明的婚姻状况
            Set<String> ikeys = json.keySet();
            // The key set is a view of json, so this removes the entry from json itself; since
            // size was at least 2, at least one key remains.
            ikeys.remove("未说明的婚姻状况");
            keys = ikeys.iterator();
            // For example, {未说明的婚姻状况:1, 已婚:3} reduces to 已婚 with MARRIAGE2, whatever the counts.
            if (ikeys.size() == 1) {
                String key = ikeys.iterator().next();
                setEntityByKey(json, key, object, mCodes[2]);
                return object;
            }

            int max = 0;
            ArrayList<String> keyArrayList = new ArrayList<>();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject obj = json.getJSONObject(key);
                int count = getCount(obj);
                if (max < count) {
                    max = count;
                    keyArrayList.clear();
                    keyArrayList.add(key);
                } else if (max == count) {
                    keyArrayList.add(key);
                }
            }
            if (keyArrayList.size() == 1) {
                String key = keyArrayList.get(0);
                setEntityByKey(json, key, object, mCodes[3]);
            } else {
                // A tie on the latest time keeps the first tied value found and marks it with
                // MARRIAGE5.
                boolean isMore = false;
                long time = -1;
                String key = "";
                for (String title : keyArrayList) {
                    JSONObject jsb = json.getJSONObject(title);
                    long mill = getTime(jsb);
                    if (mill > time) {
                        isMore = false;
                        time = mill;
                        key = title;
                    } else if (mill == time) {
                        isMore = true;
                    }
                }
                String code = isMore ? mCodes[5] : mCodes[4];
                setEntityByKey(json, key, object, code);
            }
        }
        return object;
    }

}
