/*
 * Checks whether the input's "word" value occurs as an exact phrase in the sentence records of a
 * search index, and tags the object with a Y or N flag. Each call reads the index base URL from a
 * JSON config file, posts a one-hit phrase query, and reads the hit total. Any failure along the
 * way leaves the flag at N.
 */
package com.cylatec.data.DaxHandler.prehandlers.nopub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.preprocess.AbsPreprocessHandler;
import com.cylatec.data.DaX.utils.FileHelper;
import com.cylatec.data.DaX.utils.HttpHelper;

public class PreQueryUsedWordsHandler extends AbsPreprocessHandler {
    @Override
    public void initialize() {

    }

    @Override
    public JSONObject preprocess(JSONObject object) {
        // The config file is read again on every call, so changes to it take effect without a
        // restart.
        String url = JSONObject.parseObject(FileHelper.ReadStringFromPath("./dsconfig/es.json")).getString("url") + "/record/sentence/_search";
        boolean exists = false;
        try {
            // the word is inserted as an escaped JSON string literal
            JSONObject _params = JSONObject.parseObject("{\"size\":1,\"query\":{\"bool\":{\"should\":[{\"match\":{\"text\":{\"query\":\"__KEYWORDS__\",\"type\":\"phrase\",\"slop\":0,\"max_expansions\":1}}}]}}}".replace("\"__KEYWORDS__\"",
                JSON.toJSONString(object.getString("word"))));
            JSONObject res =HttpHelper.Post(url,_params);
            if (res.containsKey("hits")){
                // A total above zero means at least one sentence matched; size 1 keeps the
                // response small.
                int total = res.getJSONObject("hits").getIntValue("total");
                if (total>0){
                    exists=true;
                }
            }
        }catch (Exception e){
            // Errors are only printed, so a failed request or bad config still produces the N flag
            // instead of an exception.
            e.printStackTrace();
        }
        // The same object is returned with the flag stored under this key.
        object.put("存在病历库里",exists?"Y":"N");
        return object;
    }
}
