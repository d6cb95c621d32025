/*
 * Builds the address entity from two separate rules applied to the same patient records. 现住址 takes
 * the address of the most recent record typed 现住址. 籍贯 takes the most frequent final address among
 * records typed 籍贯 or untyped, breaking count ties by the latest time. Each rule writes its own
 * value, code and RID keys through the titled setEntity, and each falls back to 未提及 with the first
 * record's RID when nothing qualifies.
 */
package com.cylatec.data.DaxHandler.patientEntity;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaxHandler.tools.HQTools;

import java.util.ArrayList;
import java.util.Iterator;

public class PEntityAddress extends PEntityAbs {

    /**
     * ADDRESS0 means no usable current address was found, and ADDRESS1 means one was.
     */
    private String[]     mAddCodes = { "ADDRESS0", "ADDRESS1" };
    /**
     * BIRTHPLACE0 means none, 1 a unique most frequent value, 2 a count tie settled by the latest
     * time, and 3 a tie that time could not settle.
     */
    private String[]     mBirCodes = { "BIRTHPLACE0", "BIRTHPLACE1", "BIRTHPLACE2", "BIRTHPLACE3" };

    private final String mAdd_JG   = "籍贯";
    private final String mAdd_XZZ  = "现住址";

    @Override
    protected String getEntityTitle() {
        return "地址";
    }

    @Override
    protected String getEntityFinalTitle() {
        return "最终-地址值";
    }

    /**
     * Replaces the base template, so getEntity below is not reached through this path.
     */
    @Override
    public JSONObject getPatientEntity(JSONArray array) {
        JSONObject entity = new JSONObject();
        setXianZhuZhi(array, entity);
        // Records with a 地址类型 other than 籍贯 are excluded; records without 地址类型 are kept.
        JSONObject values = getEntityValue(array, "最终-地址值", "地址类型", "籍贯");
        setJiguan(array, values, entity);
        return entity;
    }

    @Override
    protected JSONObject getEntity(JSONObject json, JSONArray array) {
        return null;
    }

    public void setXianZhuZhi(JSONArray array, JSONObject entity) {
        // Starting at -1 lets a record whose time resolves to 0 still be chosen; on equal times
        // the earlier record in array order wins, because the comparison is strict.
        long time = -1;
        String rid = "";
        String address = "";
        for (int i = 0; i < array.size(); i++) {
            JSONObject json = array.getJSONObject(i);
            String type = getType(json);

            if (mAdd_XZZ.equals(type)) {
                String ads = getAddress(json);
                if (HQTools.isNoSay(ads)) {
                    continue;
                }
                long mill = getRecordTimeMill(json);
                if (mill > time) {
                    time = mill;
                    address = ads;
                    rid = getRid(json);
                }
            }
        }

        // An empty address means no 现住址 record had a usable address.
        if ("".equals(address)) {
            setEntity(mAdd_XZZ, entity, getNoSay(), mAddCodes[0],getRid(array.getJSONObject(0)));
        } else {
            setEntity(mAdd_XZZ, entity, address, mAddCodes[1], rid);
        }

    }

    public void setJiguan(JSONArray array, JSONObject json, JSONObject entity) {
        int size = json.keySet().size();
        if (size == 0) {
            setEntity(mAdd_JG, entity, getNoSay(), mBirCodes[0],getRid(array.getJSONObject(0)));
            return;
        }

        // Collects every value that shares the highest count; for example, counts {A:2, B:2, C:1}
        // leave [A, B].
        int max = 0;
        ArrayList<String> keyArrayList = new ArrayList<>();
        Iterator<String> keys = json.keySet().iterator();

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
            String rid = getRid(json.getJSONObject(key));
            setEntity(mAdd_JG, entity, key, mBirCodes[1], rid);
        } else {
            // Among tied values the latest time wins; isMore ends true only when another value
            // equals that latest time, and then the first value found with it is kept.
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
            JSONObject obj = json.getJSONObject(key);
            String rid = getRid(obj);
            String code = isMore ? mBirCodes[3] : mBirCodes[2];
            setEntity(mAdd_JG, entity, key, code, rid);
        }
    }

    private String getAddress(JSONObject json) {
        String address = json.getString(getEntityFinalTitle());
        if (address == null) {
            address = "";
        }
        return address;
    }

    private String getType(JSONObject json) {
        String type = json.getString("地址类型");
        if (type == null) {
            type = "";
        }
        return type;
    }

}
