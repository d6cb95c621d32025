/*
 * Resolves one gender per patient from the final-gender tally. A single value wins outright;
 * otherwise the most frequent value wins, and a count tie goes to the value seen most recently.
 * The code written beside the value records which of these cases decided it.
 */
package com.cylatec.data.DaxHandler.patientEntity;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * 病人实体——性别 输入 性别：男1 男2 男3/自提 男2/无提及
 * 输出 最终-性别：男
 * SEX0：<pid有唯一值>
 * SEX1：<pid有多个值，但出现数量最多的值有且只有一个>
 * SEX2：<pid有多个值，出现数量最多的值不只一个，按最新时间选出唯一值>
 * SEX3：<pid有多个值，出现数量最多的值不只一个，最新时间也相同>
 * SEX4：<pid无性别字段或值为空>
 */
public class PEntityGender extends PEntityAbs {

    /**
     * Index 4 marks no usable value; indices 0 to 3 follow the cases in the class comment.
     */
    protected String[] mCodes = { "SEX0", "SEX1", "SEX2", "SEX3", "SEX4" };

    @Override
    protected String getEntityTitle() {
        return "性别";
    }

    @Override
    protected String getEntityFinalTitle() {
        return "最终-性别";
    }

    @Override
    public JSONObject getEntity(JSONObject json, JSONArray array) {
        JSONObject object = new JSONObject();
        int size = json.keySet().size();
        if (size == 0) {
            setEntity(object, getNoSay(), mCodes[4], getRid(array.getJSONObject(0)));
            return object;
        }
        Iterator<String> keys = json.keySet().iterator();
        if (size == 1) {
            String key = keys.next();
            setEntityByKey(json, key, object, mCodes[0]);
        } else {
            // Count ties are collected as a list; for instance, {A:2, B:2, C:1} leaves [A, B].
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
                setEntityByKey(json, key, object, mCodes[1]);
            } else {
                boolean isMore = false;
                // Starting at -1 accepts entries with no recorded time (0). For example, 男 at time
                // 100 and 女 at time 200 gives 女 with SEX2; both at 200 gives SEX3 and keeps
                // whichever came first.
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
                String code = isMore ? mCodes[3] : mCodes[2];
                setEntityByKey(json, key, object, code);
            }
        }
        return object;
    }

}
