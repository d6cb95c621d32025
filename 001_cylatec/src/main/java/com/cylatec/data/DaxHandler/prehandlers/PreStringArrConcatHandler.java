/*
 * Joins the elements of a JSON array found at data_path into one string, separated by consymbol,
 * and writes it to generated_path. The separator defaults to a comma. preprocess skips null
 * elements and objects flagged $undefined, then requires the output path to start from the root.
 */
package com.cylatec.data.DaxHandler.prehandlers;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.dispatch.DataDispatcher;
import com.cylatec.data.DaX.path.JsonDocUtil;
import com.cylatec.data.DaX.path.JsonPath;
import com.cylatec.data.DaX.path.JsonPathParser;
import com.cylatec.data.DaX.preprocess.AbsPreprocessHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 把字符串数组按照指定的字符串合并成一个长字符串
 */
public class PreStringArrConcatHandler extends AbsPreprocessHandler {
    private static Logger logger = Logger.getLogger(PreStringArrConcatHandler.class.getSimpleName());

    private JsonPath dataPath;

    private JsonPath generatedPath;

    /**
     * Used when consymbol is absent; an explicit empty string is kept and joins with no separator.
     */
    private String concatStr = ",";

    public void setParams(JSONObject params) throws Exception{
        super.setParams(params);

        dataPath = JsonPathParser.parse(params.getString("data_path"));

        generatedPath = JsonPathParser.parse(params.getString("generated_path"));

        String symbol =  params.getString("consymbol");

        concatStr = symbol==null?concatStr:symbol;

    }

    public JSONObject preprocess(JSONObject object){
        Object data = DataDispatcher.getDataFromPaths(dataPath.getSections(), object);
        if(data != null&& data instanceof JSONArray){
            JSONArray arrayToConcat = (JSONArray) data;

            String allStr="";

            int  count = 0;
            for(int i = 0; i < arrayToConcat.size(); i++){
                // Objects marked "$undefined": true are skipped without adding a separator.
                if(arrayToConcat.get(i) instanceof JSONObject && arrayToConcat.getJSONObject(i).getBooleanValue("$undefined")){
                    //跳过没定义的

                    continue;

                }
                // The separator goes before every counted element except the first, so ["a", null,
                // "b"] becomes "a,b" with no doubled comma.
                if(arrayToConcat.get(i)!=null) {
                    if (count > 0) {
                        allStr = allStr + concatStr;
                    }
                    count++;
                    allStr += arrayToConcat.get(i).toString();
                }
            }
            // Checked on each call after joining; a non-root generated path throws instead of
            // writing.
            if(!generatedPath.isFromRootPath()){
                throw new RuntimeException("prehandler:字符串数组连接 的生成路劲必须是根目录路劲，即$.开头的!");
            }
            JsonDocUtil.putData(generatedPath, null, allStr, object);
        }
        else{
            // A missing or non-array value is only logged, and the document is returned unchanged.
            logger.log(Level.WARNING, "找不到要组合的数据:" + dataPath);
        }
        return object;
    }

    public void initialize(){

    }
}
