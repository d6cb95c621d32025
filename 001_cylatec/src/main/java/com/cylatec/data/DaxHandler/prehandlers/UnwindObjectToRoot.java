/*
 * Copies every property of the object found at unwind_path onto the root of each record,
 * overwriting root keys with the same name, and returns the record.
 */
package com.cylatec.data.DaxHandler.prehandlers;

import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.dispatch.DataDispatcher;
import com.cylatec.data.DaX.path.JsonPath;
import com.cylatec.data.DaX.path.JsonPathParser;
import com.cylatec.data.DaX.preprocess.AbsPreprocessHandler;

import java.util.Set;

/**
 * 这是一个前置处理程序，它把 unwind_path 指向的对象的所有属性，复制到根对象中。
 */

public class UnwindObjectToRoot extends AbsPreprocessHandler {

    private JsonPath pathToUnwind = null;

    @Override
    public void setParams(JSONObject params) throws Exception {
        // The path is parsed once here, and a missing unwind_path makes configuration fail.
        if (!params.containsKey("unwind_path")) {
            throw new RuntimeException("必须配置unwind_path");
        } else {
            pathToUnwind = JsonPathParser.parse(params.getString("unwind_path"));
        }
    }

    @Override
    public JSONObject preprocess(JSONObject object) {
        Object objToUnwind = DataDispatcher.getDataFromPaths(pathToUnwind.getSections(), object);
        // Anything other than an object at the path, including null, leaves the record unchanged.
        if (objToUnwind != null && objToUnwind instanceof JSONObject) {
            JSONObject obj = (JSONObject) objToUnwind;
            // Skipped when the path resolves to the root itself, since that would only copy keys
            // onto the object being iterated.
            if (obj != object) {
                Set<String> keys = obj.keySet();
                for (String key : keys) {
                    object.put(key, obj.get(key));
                }
            }
        }

        return object;
    }

    @Override
    public void initialize() {

    }
}
