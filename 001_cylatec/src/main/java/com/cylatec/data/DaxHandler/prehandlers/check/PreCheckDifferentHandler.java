/*
 * Flags records whose checked field has conflicting values across a preloaded data set. The first
 * getStatus call builds, from the 'checkFile' preloaded data, a map from each 'unique' key value
 * to the distinct present values of the title field. A record is then Abnormal when an earlier
 * check already marked its title field Abnormal, Diff when its unique key maps to more than one
 * distinct value, and Normal otherwise.
 */
package com.cylatec.data.DaxHandler.prehandlers.check;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.preprocess.PreloadedData;

public class PreCheckDifferentHandler extends PreAbsCheckHandler {

    private String mUnique;
    private JSONObject mCheckDataJson;
    @Override
    public void setParams(JSONObject params) throws Exception {
        super.setParams(params);

        mUnique = params.getString("unique");
        if (mUnique == null) {
            throw new Exception("检查不同异常的参数'unique'不能为空");
        }
    }

    /**
     * If the preloaded data is absent or empty, mCheckDataJson stays null, so the build is retried
     * on every later getStatus call.
     */
    private void initAllCheckData() {
        if (preLoadedDatas == null) return;
        PreloadedData preloadedData = preLoadedDatas.get("checkFile");
        if (preloadedData == null || preloadedData.getData().size() == 0) return;

        mCheckDataJson = new JSONObject();

        for (JSONObject json : preloadedData.getData()) {
            String unique = json.getString(mUnique);
            String word = json.getString(mTitle);
            // Example: rows (id 1, 'A'), (id 1, 'A') and (id 1, 'B') give id 1 the list ['A','B'];
            // duplicates are stored once, and a size of 2 makes id 1 Diff.
            if (word != null && !isNoSay(word)) {

                JSONArray checks = mCheckDataJson.getJSONArray(unique);
                if (checks == null) {
                    checks = new JSONArray();
                    checks.add(word);
                    mCheckDataJson.put(unique, checks);
                } else {
                    boolean isExist = false;
                    for (int i = 0; i < checks.size(); i++) {
                        String ck = checks.getString(i);
                        if (ck.equals(word)) {
                            isExist = true;
                            break;
                        }
                    }
                    if (!isExist) {
                        checks.add(word);
                    }
                }
            }
        }
    }

    @Override
    protected int getStatus(String target, JSONObject object) {

        if (mCheckDataJson == null) {
            initAllCheckData();
        }

        // An Abnormal mark already written under this record's status key takes precedence over
        // Diff.
        String status = object.getString(getCheckHead(mTitle));
        if (status != null && status.equals(getStatusByType(TYPEA))) {
            return TYPEA;
        }

        if (mCheckDataJson != null) {
            String unique = object.getString(mUnique);
            JSONArray checks = mCheckDataJson.getJSONArray(unique);
            if (checks != null && checks.size() > 1) return TYPED;
            else return TYPEN;
        } else {
            return TYPEN;
        }
    }
}
