/*
 * Cuts one text value at fixed character offsets and writes each piece to its own path. setParams
 * requires one more gen path than split indexes. preprocess reads the source value, turns it into
 * text and writes every piece into the document.
 */
package com.cylatec.data.DaxHandler.prehandlers;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.dispatch.DataDispatcher;
import com.cylatec.data.DaX.path.JsonDocUtil;
import com.cylatec.data.DaX.path.JsonPath;
import com.cylatec.data.DaX.path.JsonPathParser;
import com.cylatec.data.DaX.preprocess.AbsPreprocessHandler;

/**
 * 将字符串按照切割索引X0..Xn切成n+2段：
 * 0-X0
 * X0-X1
 * ...
 * Xn-len
 *
 * 每段写入gen_paths里对应的生成路径
 */
public class PreSplitStringByIndexHanlder extends AbsPreprocessHandler {
    private int [] splitIndexs = null;
    private JsonPath [] genPaths = null;
    private JsonPath srcDataPath = null;

    public void setParams(JSONObject params) throws Exception {
        JSONArray indexs = params.getJSONArray("split_indexs");
        if(indexs == null){
            throw new RuntimeException("split_indexs参数为必选参数!");
        }
        JSONArray genPaths = params.getJSONArray("gen_paths");
        // With k split indexes there are k+1 pieces, so gen_paths must hold exactly k+1 entries.
        if(genPaths == null ||  genPaths.size() != indexs.size() + 1){
            throw new RuntimeException("生成参数gen_paths必须提供，且gen_paths里的生成数据路劲数必须比split_indexs大\"1\"!");
        }
        String strSrcJsonPath = params.getString("src_data_path");
        if(strSrcJsonPath == null){
            throw new RuntimeException("源数据路劲src_data_path必须配置!");
        }
        srcDataPath = JsonPathParser.parse(strSrcJsonPath);
        splitIndexs = new int[indexs.size()];
        for(int i = 0; i < indexs.size(); i++){
            splitIndexs[i] = indexs.getIntValue(i);
        }

        this.genPaths = new JsonPath[genPaths.size()];
        for(int i = 0; i < genPaths.size(); i++){
            this.genPaths[i] = JsonPathParser.parse(genPaths.getString(i));
        }
    }

    public JSONObject preprocess(JSONObject object){

        // A missing source value skips the split entirely; a non-string value is split by its
        // toString text.
        Object data = DataDispatcher.getDataFromPaths(srcDataPath.getSections(), object);

        if(data != null){
            String text = data.toString();
            String [] splitStrs = new String[genPaths.length];

            int start = 0;
            int end = 0;

            // Example with indexes [3,5] on "abcdefg" (length 7): i=0 gives 0-3 "abc", i=1 gives
            // 3-5 "de", i=2 gives 5-7 "fg".
            for(int i = 0; i < splitStrs.length; i++){
                if(i > 0){
                    start = splitIndexs[i - 1];
                }

                if(i < splitIndexs.length){
                    end = splitIndexs[i];
                }else{
                    end = text.length();
                }

                // Math.min keeps offsets past the end from failing, so a short text yields empty
                // trailing pieces. Indexes must still be non-negative and non-decreasing, because
                // substring throws when start exceeds end.
                splitStrs[i] = text.substring(Math.min(start, text.length()), Math.min(end, text.length()));

                // A null current node is passed with the document as root.
                JsonDocUtil.putData(genPaths[i], null, splitStrs[i], object);
            }
        }

        return object;
    }

    public void initialize(){

    }
}
