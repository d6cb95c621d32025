/*
 * Checks a group of address fields together. The group counts as valid only if at least one field
 * listed in 'titles' is present and passes isProvince; then each present field is marked Normal or
 * Abnormal by its own isProvince result. Missing fields, and every field when none passes, are
 * marked Abnormal, each written through setCheckResult under its own field name.
 */
package com.cylatec.data.DaxHandler.prehandlers.check;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class PreCheckAddressHandler extends PreCheckProvinceHandler {

    JSONArray mAddress;

    @Override
    public void setParams(JSONObject params) throws Exception {
        // Overwrites any configured 'title' with a fixed value before super.setParams reads the
        // params, so a configuration that only lists 'titles' still supplies a title.
        params.put("title", "1");
        super.setParams(params);

        mAddress = params.getJSONArray("titles");
        if (mAddress == null || mAddress.size() == 0) {
            throw new Exception("联查地址不能为空");
        }
    }

    @Override
    public JSONObject preprocess(JSONObject object) {
        if (object == null) return null;

        boolean isNormal = false;
        JSONArray ads = new JSONArray();
        for (int i = 0; i < mAddress.size(); i++) {
            String ad = object.getString(mAddress.getString(i));
            if (!isNoSay(ad) && isProvince(ad)) {
                isNormal = true;
            }
            ads.add(ad);
        }

        // This second pass needs the isNormal flag from the whole first pass before it can mark
        // any field, so the two loops cannot be merged.
        for (int i = 0; i < mAddress.size(); i++) {
            int state = TYPEA;
            String head = mAddress.getString(i);
            String ad = ads.getString(i);
            if (isNormal && !isNoSay(ad)) {
                state = isProvince(ad) ? TYPEN : TYPEA;
            }
            setCheckResult(object, head, state);
        }
        return object;
    }
}
