/*
 * Turns each row into an annotation task object. setParams parses the "targetPath" and
 * "contentPath" parameters and seeds a millisecond counter from the clock. preprocess reads both
 * paths as strings and, when both exist, builds a new object whose "info" maps the target value
 * wrapped in "【【" and "】】" to the content. The counter goes up by one per task, giving each task a
 * distinct "create_at" and "__id".
 */
package com.cylatec.data.DaxHandler.prehandlers;

import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.dispatch.DataDispatcher;
import com.cylatec.data.DaX.path.JsonPath;
import com.cylatec.data.DaX.path.JsonPathParser;
import com.cylatec.data.DaX.preprocess.AbsPreprocessHandler;
import com.cylatec.data.DaX.utils.Log;

/**
 * 生成结构化文本标注任务
 *
 */
public class PreCreateStructTaskHandler extends AbsPreprocessHandler {

    private String mTag;
    private JsonPath mTargetPath;
    private JsonPath mContentPath;
    /**
     * Starts at the time setParams runs and grows by one per task, so ids stay unique within one
     * handler even when tasks are made in the same millisecond. Example: a seed of 1000 gives
     * "review_1001", then "review_1002".
     */
    private long mTimeMillis = 0L;

    @Override
    public void setParams(JSONObject params) throws Exception {
        super.setParams(params);
        mTag = params.getString("tag");
        String tp = params.getString("targetPath");
        String cp = params.getString("contentPath");

        if(tp==null || cp==null || mTag==null){
            throw new Exception("prehandlers参数targetPath,contentPath,tag不能为空");
        }

        mTargetPath = JsonPathParser.parse(tp);
        mContentPath = JsonPathParser.parse(cp);

        mTimeMillis = System.currentTimeMillis();

    }

    @Override
    public void initialize() {

    }

    @Override
    public JSONObject preprocess(JSONObject object) {
        // The cast means a non-string value at either path throws ClassCastException.
        String word = (String) DataDispatcher.getDataFromPaths(mTargetPath.getSections(),object);
        String content = (String) DataDispatcher.getDataFromPaths(mContentPath.getSections(),object);

        if(word==null || content == null){
            Log.i("数据异常，没有找到相应数据...");
            return null;
        }

        return createTaskJSON(object,word,content);
    }

    /**
     * The input row is not copied; the task carries only the two extracted values plus fixed
     * fields.
     */
    private JSONObject createTaskJSON(JSONObject json,String key,String value){
        mTimeMillis += 1;
        JSONObject info = new JSONObject();
        info.put("【【"+key+"】】",value);
        JSONObject task = createTaskJson();
        task.put("info",info);
        task.put("tag",mTag);
        task.put("create_at",mTimeMillis);
        task.put("__id","review_"+mTimeMillis);
        return task;
    }

    private JSONObject createTaskJson(){
        JSONObject json = new JSONObject();
        json.put("env","review");
        json.put("handled","");
        json.put("training",true);
        return json;
    }

}
