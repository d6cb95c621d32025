/*
 * Finds codes similar to a text value in each record and writes them back into the record.
 * setParams picks a code tool by "type" and parses the source path ("word_path") and the target
 * path ("generated_path"). preprocess reads the word, asks the tool for similar codes and stores
 * them as one JSON object at the target path.
 */
package com.cylatec.data.DaxHandler.prehandlers;

import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.dispatch.DataDispatcher;
import com.cylatec.data.DaX.path.JsonDocUtil;
import com.cylatec.data.DaX.path.JsonPath;
import com.cylatec.data.DaX.path.JsonPathParser;
import com.cylatec.data.DaX.preprocess.AbsPreprocessHandler;
import com.cylatec.data.DaxHandler.libs.scode.SCodeFactory;
import com.cylatec.data.DaxHandler.libs.scode.SCodeTool;

public class PreEncodeDataHandler extends AbsPreprocessHandler {

    private JsonPath mWordPath;
    private JsonPath mGeneratedPath;

    private SCodeTool mCodeTool;

    @Override
    public void setParams(JSONObject params) throws Exception {
        super.setParams(params);
        String type = params.getString("type");
        if (type == null || "".equals(type)){
            throw new Exception("参数'type'不能为空，且其值只能为‘诊断’或‘用药’");
        }

        // An unknown type fails here, during configuration, rather than on the first record.
        mCodeTool = SCodeFactory.getInstanceByType(type);
        if (mCodeTool == null){
            throw new Exception("没有找到类型为 " + type +" 的编码工具");
        }

        String wordPath = params.getString("word_path");
        String generatedPath = params.getString("generated_path");
        if (wordPath == null || generatedPath == null){
            throw new Exception("参数‘word_path’和‘generatedPath’不能为空");
        }

        mWordPath = JsonPathParser.parse(wordPath);
        mGeneratedPath = JsonPathParser.parse(generatedPath);
    }

    @Override
    public JSONObject preprocess(JSONObject object) {
        String word = (String) DataDispatcher.getDataFromPaths(mWordPath.getSections(),object);
        try {
            String[] codes = mCodeTool.findSimilar(word);
            // A null result leaves the record untouched. Any exception from the lookup or the
            // write is printed, and the record is returned unchanged.
            if (codes != null) {
                JSONObject json = new JSONObject();
                // Codes are keyed by their array position, so ["A","B"] becomes
                // {"code0":"A","code1":"B"}.
                for (int i = 0; i < codes.length; i++) {
                    json.put("code" + i, codes[i]);
                }
                JsonDocUtil.putData(mGeneratedPath, null, json, object);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return object;
    }

    @Override
    public void initialize() {
    }
}
