/*
 * Copies values into the document at configured paths before it is processed further. setParams
 * reads each parameter entry as a target path plus a value. The value can be a plain constant or a
 * JSONObject with key_path and from_preload_path. In the second form, the value comes from a
 * hashed preloaded dataset. The preloaded lookups are parsed and checked once, on the first
 * preprocess call. Every write first goes through checkIfNeedPutNewData, which subclasses override
 * to make writes conditional.
 */
package com.cylatec.data.DaxHandler.prehandlers;

import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.dispatch.DataDispatcher;
import com.cylatec.data.DaX.path.JsonDocUtil;
import com.cylatec.data.DaX.path.JsonPath;
import com.cylatec.data.DaX.path.JsonPathParser;
import com.cylatec.data.DaX.preprocess.AbsPreprocessHandler;
import com.cylatec.data.DaX.preprocess.PreloadedData;

import java.util.Set;

public class PreSetConstantsHandler extends  AbsPreprocessHandler {
    /**
     * Parallel arrays: setConstantPaths, values, searchFromPreloadedData, keyPaths and
     * fromPreloadPaths are all indexed by the position of the parameter key in setParams.
     */
    private JsonPath [] setConstantPaths;
    private Object [] values = null;

    private boolean [] searchFromPreloadedData = null;      //是否从预装载数据中找到匹配常量的
    private JsonPath []keyPaths;                          //匹配预装载数据需要的KEY
    private JsonPath []fromPreloadPaths;                 //匹配预装载数据需要的VALUE路径Key
    /**
     * Set only after preParsePaths finishes without throwing, so a failed validation is retried on
     * the next call.
     */
    private boolean isParsedPaths = false;

    public void setParams(JSONObject params) throws Exception{
        super.setParams(params);

        Set<String> keys = params.keySet();
        // All five arrays are sized to the number of parameter keys, so an empty params object
        // leaves them empty and preprocess writes nothing.
        setConstantPaths = new JsonPath[keys.size()];
        values = new Object[setConstantPaths.length];
        searchFromPreloadedData = new boolean[values.length];
        keyPaths = new JsonPath[values.length];
        fromPreloadPaths = new JsonPath[values.length];

        int i = 0;
        for(String key:keys) {
            setConstantPaths[i] = JsonPathParser.parse(key);

            values[i] = params.get(key);
            if(setConstantPaths[i].isCurrentRootPath()){
                throw new RuntimeException("常量数据路径必须不是根路劲!");
            }
            i++;
        }
    }

    /**
     * Runs lazily from preprocess, so it reads getPreLoadedDatas() at first use rather than during
     * setParams; it throws if the path is not a preloaded path, names a dataset that is absent, or
     * names one without a hash key.
     */
    private void preParsePaths() throws Exception {
        for(int i = 0; i < values.length; i++){

            if(values[i] instanceof JSONObject){
                JSONObject va = (JSONObject)values[i];
                String keyPath = va.getString("key_path");
                String fromPreloadPath = va.getString("from_preload_path");

                // Both keys must be present; a JSONObject missing either one is treated as an
                // ordinary constant and written as is.
                if((va.getString("key_path") != null) && (fromPreloadPath != null)){

                    keyPaths[i] = JsonPathParser.parse(keyPath);
                    fromPreloadPaths[i] = JsonPathParser.parse(fromPreloadPath);

                    if(!fromPreloadPaths[i].isForPreloadedDS()){
                        throw new RuntimeException("常量的from_preload_path必需指向预装载数据,比如：@预装载数据名.some.path!");
                    }

                    PreloadedData preloadedData = getPreLoadedDatas().get(fromPreloadPaths[i].getPreloadedDSName());
                    if(preloadedData == null){
                        throw new RuntimeException("常量的from_preload_path必需指向预装载数据必需存在，不存在预装载数据: " + fromPreloadPaths[i].getPreloadedDSName());
                    }

                    if(!preloadedData.isHashed()){
                        throw new RuntimeException("如果常量指定从预装载数据里得到，则必需指定预装载数据" + fromPreloadPaths[i].getPreloadedDSName() + "的hashkey_path!");
                    }

                    searchFromPreloadedData[i] = true;
                }
            }
        }
    }

    public JSONObject preprocess(JSONObject object){
        if(object == null) return null;

        if(setConstantPaths != null){
            //据路径转换，如果从预装载数据里获取
            if(!isParsedPaths){
                try {
                    preParsePaths();
                } catch (Exception e) {
                    throw new RuntimeException(e.getMessage(), e);
                }
                isParsedPaths = true;
            }

            for(int i = 0; i < setConstantPaths.length; i++){

                Object data = values[i];

                // A lookup takes the key from the document, finds the hashed preloaded record,
                // then reads from_preload_path inside it; a miss at any step leaves data null, so
                // nothing is written and the JSONObject config is never used as a fallback.
                if(searchFromPreloadedData[i]){
                    data = null;
                    Object key =DataDispatcher.getDataFromPaths(keyPaths[i].getSections(), object);
                    if(key != null){
                        JSONObject pDoc = getPreLoadedDatas().get(fromPreloadPaths[i].getPreloadedDSName()).getHashData().get(key);
                        if(pDoc != null){
                            Object pData = DataDispatcher.getDataFromPaths(fromPreloadPaths[i].getSections(), pDoc);
                            if(pData != null)
                                data = pData;
                        }
                    }
                }

                if(data != null){
                    boolean update = true;

                    // Only strings from preloaded data are skipped when empty; an empty string
                    // given as a plain constant is still written.
                    if(searchFromPreloadedData[i] && data instanceof String){
                        update = !data.toString().isEmpty();
                    }

                    if(update && checkIfNeedPutNewData(setConstantPaths[i], object, data, object)){
                        JsonDocUtil.putData(setConstantPaths[i], object, data, object);
                    }
                }
            }
        }
        return object;
    }

    /**
     * Base behaviour writes unconditionally; subclasses return false to keep the existing value.
     */
    protected boolean checkIfNeedPutNewData(JsonPath path, JSONObject currentNode, Object data, JSONObject rootDocument){
        return true;
    }

    public void initialize(){

    }
}
