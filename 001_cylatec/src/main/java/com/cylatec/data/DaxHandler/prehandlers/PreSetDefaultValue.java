/*
 * Fills in missing keys of one JSON node with a single default value. setParams requires
 * default_value, key_array and node_path. preprocess finds the node, or uses the whole document
 * for a root path, and adds each listed key that the node lacks.
 */
package com.cylatec.data.DaxHandler.prehandlers;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.dispatch.DataDispatcher;
import com.cylatec.data.DaX.path.JsonPath;
import com.cylatec.data.DaX.path.JsonPathParser;
import com.cylatec.data.DaX.preprocess.AbsPreprocessHandler;

public class PreSetDefaultValue extends AbsPreprocessHandler {
    private JsonPath nodePathToSet = null;
    private JSONArray keyArray = null;
    private String defValue = "";

    public void setParams(JSONObject params) throws Exception{

        if(!params.containsKey("default_value")){
            throw new RuntimeException("需要参数default_value!");
        }

        if(!params.containsKey("key_array")){
            throw new RuntimeException("需要参数key_array!");
        }

        if(!params.containsKey("node_path")){
            throw new RuntimeException("需要参数node_path!");
        }

        keyArray = params.getJSONArray("key_array");

        nodePathToSet = JsonPathParser.parse(params.getString("node_path"));

        // Read with getString, so a numeric or boolean default is stored as its string form.
        defValue = params.getString("default_value");
    }

    public JSONObject preprocess(JSONObject object){

        Object node = nodePathToSet.isCurrentRootPath()?object:DataDispatcher.getDataFromPaths(nodePathToSet.getSections(), object);

        // If the path does not resolve to a JSONObject, for example an array or a missing node,
        // the document is returned untouched.
        if(node != null && node instanceof  JSONObject){

            JSONObject nObject = (JSONObject)node;

            for(int i = 0; i < keyArray.size(); i++){
                String key = keyArray.getString(i);

                // Checks key presence only, so keys that exist with null or empty values keep
                // them.
                if(!nObject.containsKey(key)){
                    nObject.put(key, defValue);
                }
            }
        }

        return object;
    }

    public void initialize(){

    }
}
