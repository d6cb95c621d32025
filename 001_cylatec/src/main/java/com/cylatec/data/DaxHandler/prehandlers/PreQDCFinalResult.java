/*
 * Fills result fields on each record by choosing between a value from the record itself and a
 * value from a preloaded QDC dataset keyed by the record's OID. setParams builds four parallel
 * path arrays, one entry per params key, and preprocess walks them by index for every record. The
 * record's type is first read from filename.filename.0 and copied to 实体类型; a missing type stops
 * the run with an exception.
 */
package com.cylatec.data.DaxHandler.prehandlers;

import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.dispatch.DataDispatcher;
import com.cylatec.data.DaX.path.JsonDocUtil;
import com.cylatec.data.DaX.path.JsonPath;
import com.cylatec.data.DaX.path.JsonPathParser;
import com.cylatec.data.DaX.preprocess.AbsPreprocessHandler;

import java.util.Set;

public class PreQDCFinalResult extends AbsPreprocessHandler {
    private JsonPath[] setToPaths;
    private JsonPath[] fromDataPaths = null;
    private JsonPath[] fromQDCPaths = null;
    private JsonPath[] fillPaths = null;
    private JsonPath  objectTypePath;

    @Override
    public void initialize() {
    }

    @Override
    public void setParams(JSONObject params) throws Exception {
        objectTypePath = JsonPathParser.parse("filename.filename.0");
        Set<String> keys = params.keySet();
        setToPaths = new JsonPath[keys.size()];
        fromDataPaths = new JsonPath[setToPaths.length];
        fromQDCPaths = new JsonPath[setToPaths.length];
        fillPaths = new JsonPath[setToPaths.length];
        // Each key is a target path, and its object must hold data_path, qdc_path and fill_path.
        // The four arrays share index i, following the key set's iteration order.
        int i = 0;
        for(String key : keys) {
            setToPaths[i] = JsonPathParser.parse(key);
            fromDataPaths[i] = JsonPathParser.parse(params.getJSONObject(key).getString("data_path"));
            fromQDCPaths[i] = JsonPathParser.parse(params.getJSONObject(key).getString("qdc_path"));
            fillPaths[i] = JsonPathParser.parse(params.getJSONObject(key).getString("fill_path"));
            i++;
        }
    }

    @Override
    public JSONObject preprocess(JSONObject object) {
        if(object.size() == 0) return object;
        Object otableType = DataDispatcher.getDataFromPaths(objectTypePath.getSections(), object);
        if(otableType == null){
            //没有配置excelreader的filename2obj选项
            throw new RuntimeException("excel reader必须配置 \"filename2obj\":true");
        }
        object.put("实体类型",otableType);
        if(setToPaths != null) {
            for(int i = 0; i < setToPaths.length; i++) {

                Object chooseData;

                Object dataData = null;
                Object qdcData = null;

                Object oid = object.get("OID");
                JSONObject qdcDoc;

                if(oid != null) {
                    // The QDC document is found in the preloaded dataset named by the qdc path,
                    // looked up by OID. With no OID or no matching document, the record's own
                    // value is used.
                    qdcDoc = getPreLoadedDatas().get(fromQDCPaths[i].getPreloadedDSName()).getHashData().get(oid);
                    if(qdcDoc != null) {
                        qdcData = DataDispatcher.getDataFromPaths(fromQDCPaths[i].getSections(), qdcDoc);
                    }
                } else{
                    System.out.println("oid is null of: "+object);
                }

                dataData = DataDispatcher.getDataFromPaths(fromDataPaths[i].getSections(), object);

                chooseData = dataData;

                boolean update = true;

                // A non-empty QDC value is always copied to the fill path, but it replaces the
                // target value only when it is not Y. Example: a QDC value of Y leaves the data
                // value at the target; a QDC value of 12.5 puts 12.5 at both the fill and target
                // paths.
                if(qdcData != null) {
                    if(!qdcData.toString().equals("")){
                        JsonDocUtil.putData(fillPaths[i], object, qdcData, object);
                    }
                    // 如果QDC勾选有数据

                    if(!qdcData.equals("")&&!qdcData.toString().equalsIgnoreCase("Y")){
                        chooseData = qdcData;
                    }
                }

                // Nothing is written when both values are missing, so any existing target value is
                // left untouched.
                if(chooseData != null) {
                    if(update) {
                        JsonDocUtil.putData(setToPaths[i], object, chooseData, object);
                    }
                }
            }
        }
        return object;
    }

}
