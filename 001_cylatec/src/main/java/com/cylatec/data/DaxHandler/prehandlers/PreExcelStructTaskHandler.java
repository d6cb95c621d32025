/*
 * Turns spreadsheet rows into review task objects. A row with no RID adds its addKey value as a
 * numbered "加词" entry to one shared task that grows from row to row. A row whose feedback isn't
 * "Done" and whose removeKey value is a slash gets its own task holding its context. All other
 * rows yield null. Each task's creation time and id come from a counter seeded with the time at
 * setParams.
 */
package com.cylatec.data.DaxHandler.prehandlers;

import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.path.JsonDocUtil;
import com.cylatec.data.DaX.path.JsonPath;
import com.cylatec.data.DaX.path.JsonPathParser;
import com.cylatec.data.DaX.preprocess.AbsPreprocessHandler;
import com.cylatec.data.DaX.utils.Log;

/**
 * 生成找医生回访的task，在生成excel阶段
 */
public class PreExcelStructTaskHandler extends AbsPreprocessHandler {

    private String mAddKey;
    private String mRemoveKey;
    private String mVersion;
    private String mTag;
    /**
     * Raised by one for each created task, which keeps create_at and __id distinct even within one
     * millisecond.
     */
    private long mTimeMillis;
    private int mAddIndex = 0;
    private JSONObject mAddJSON = null;
    private JsonPath mAddJsonPath;

    @Override
    public void setParams(JSONObject params) throws Exception {
        super.setParams(params);
        mAddKey = params.getString("addKey");
        mRemoveKey = params.getString("removeKey");
        mVersion = params.getString("version");
        mTag = params.getString("tag");

        mTimeMillis = System.currentTimeMillis();

        if (mAddKey == null || mRemoveKey == null || mTag == null){
            throw new Exception("prehandlers参数addKey,removeKey,tag不能为空");
        }
        try {
            mAddJsonPath = JsonPathParser.parse("$.info");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public JSONObject preprocess(JSONObject object) {
        JSONObject task;
        if (object != null){
            task = filterData(object);
        }else {
            task = object;
            Log.i("找不到要组合的数据");
        }
        return task;
    }

    private JSONObject filterData(JSONObject json){
        JSONObject task = null;
        String RID = json.getString("RID");
        String target = json.getString(mAddKey);
        String atc = json.getString(mRemoveKey);
        String feedback = json.getString("结构化反馈");

        // A null target also passes this test, since only "" is excluded, and null is then stored
        // as the value.
        if ((RID == null || "".equals(RID)) && !"".equals(target)){

            // For example, the third such row gets the key "【【加词3】】". The same mAddJSON instance
            // is returned for every such row.
            mAddIndex ++;
            String infoKey = "加词" + mAddIndex;
            if (mAddJSON == null){
                mAddJSON = createTaskJSON(json,infoKey,target,"add");
            }else {
                JSONObject info = mAddJSON.getJSONObject("info");
                info.put("【【" + infoKey + "】】",target);
                JsonDocUtil.putData(mAddJsonPath,null,info,mAddJSON);
            }
            task = mAddJSON;
        }else if (!"Done".equals(feedback)){
            // Accepts both the ASCII slash and the full-width slash.
            if ("/".equals(atc) || "／".equals(atc)){

                String value = json.getString("上下文");
                task = createTaskJSON(json,target,value,RID);
            }
        }
        return task;
    }

    /**
     * For example, with the counter at 1000 and RID "r1", this gives create_at 1001 and __id
     * "r1_review_1001". Add tasks pass "add" as the RID, giving "add_review_…". The version value
     * is stored under the "【【联系电话】】" key.
     */
    private JSONObject createTaskJSON(JSONObject json,String key,String value,String RID){
        mTimeMillis +=1;
        JSONObject info = new JSONObject();
        info.put("【【" + key + "】】",value);
        info.put("【【联系电话】】",mVersion);
        JSONObject task = createTaskJson();
        task.put("info",info);
        task.put("tag",mTag);
        task.put("create_at",mTimeMillis);
        task.put("__id",RID + "_review_" + mTimeMillis);
        task.put("hospital",json.getString("中心"));
        return task;
    }

    private JSONObject createTaskJson(){
        JSONObject json = new JSONObject();
        json.put("env","review");
        json.put("handled","");
        json.put("training",true);
        return json;
    }

    @Override
    public void initialize() {

    }
}
