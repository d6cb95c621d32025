/*
 * Chooses a patient's birth year by density. Each four-digit year candidate is scored by the
 * records that fall in the inclusive window from that year to year+mYear, and the highest score
 * wins, with the earlier year winning a tie. The window width comes from the year param, which is
 * read after the base setPreHandler loads the params.
 */
package com.cylatec.data.DaxHandler.patientEntity;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.preprocess.AbsPreprocessHandler;
import com.cylatec.data.DaxHandler.tools.HQTools;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.commons.lang.StringUtils;

/**
 * 出生年：对每个年份累加其后相邻mYear年内（默认3年）的数据条数，取累计最多的年份，数量相同时取较早的年份
 *
 */
public class PEntityBirthYear extends PEntityAbs {

    /**
     * BIRTHYEAR0 means no valid year was found, and BIRTHYEAR1 means a year was chosen.
     */
    protected String[] mCodes = { "BIRTHYEAR0", "BIRTHYEAR1" };
    private int        mYear;

    public void setPreHandler(AbsPreprocessHandler handler) {
        super.setPreHandler(handler);
        Integer y = mParams.getInteger("year");
        if (y == null) {
            y = 3;
        }
        mYear = y;
    }

    @Override
    protected boolean isVerify(String value) {
        if (HQTools.isNoSay(value)) {
            return false;
        }
        // Only strings of exactly four digit characters pass, so Integer.valueOf in getEntity can
        // parse every tallied key.
        if (value.length() != 4) {
            return false;
        }
        return StringUtils.isNumeric(value);
    }

    @Override
    protected String getEntityTitle() {
        return "出生年";
    }

    @Override
    protected String getEntityFinalTitle() {
        return "最终-出生年";
    }

    @Override
    protected JSONObject getEntity(JSONObject json, JSONArray array) {
        JSONObject entity = new JSONObject();
        int size = json.keySet().size();
        if (size == 0) {
            setEntity(entity, getNoSay(), mCodes[0], getRid(array.getJSONObject(0)));
            return entity;
        }

        ArrayList<JSONObject> list = new ArrayList<>();
        Iterator<String> keys = json.keySet().iterator();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject js = json.getJSONObject(key);
            // The year is stored on the tally entry itself, which modifies the object passed in.
            js.put("year", Integer.valueOf(key));
            list.add(js);
        }

        // 出生年按照相邻的年数累加个数
        for (JSONObject obj : list) {
            int year = obj.getIntValue("year");
            // The window is inclusive at both ends, so with mYear 3 it covers four years.
            int max = year + mYear;
            int len = 0;
            for (int i = 0; i < list.size(); i++) {
                JSONObject obc = list.get(i);
                int y = obc.getIntValue("year");
                if (y < year || y > max) {
                    continue;
                } else {
                    len += getCount(obc);
                }
            }
            obj.put("len", len);
        }

        // Example with mYear 3: counts 1960:2, 1962:1 and 1965:3 give scores 3, 4 and 3, so 1962
        // is chosen. Every score is at least its own count of 1, so select is always set.
        int maxLen = 0;
        int cyear = 10000;
        JSONObject select = null;
        for (JSONObject obj : list) {
            int len = obj.getIntValue("len");
            int year = obj.getIntValue("year");
            if (len > maxLen || (len == maxLen && year < cyear)) {
                maxLen = len;
                select = obj;
                cyear = year;
            }
        }
        setEntity(entity, cyear + "", mCodes[1], getRid(select));

        return entity;
    }
}
