/*
 * Encodes a symptom text field of each record with an SCode of type TYPE_ZZ and writes the code
 * object to a target path. The code table is built once, in setParams. It comes from the
 * spreadsheet file named by "code_path", or from SCode's own initCode when that parameter is
 * absent.
 */
package com.cylatec.data.DaxHandler.prehandlers;

import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.dispatch.DataDispatcher;
import com.cylatec.data.DaX.path.JsonDocUtil;
import com.cylatec.data.DaX.path.JsonPath;
import com.cylatec.data.DaX.path.JsonPathParser;
import com.cylatec.data.DaX.preprocess.AbsPreprocessHandler;
import com.cylatec.data.DaxHandler.libs.scode.SCode;
import com.cylatec.data.DaxHandler.tools.TranSymptomExcel2Json;

public class PreEncodeSyptomHandler extends AbsPreprocessHandler {

    private JsonPath mTarget;
    private JsonPath mUncodePath;
    private SCode mSCode;

    @Override
    public void setParams(JSONObject params) throws Exception {
        super.setParams(params);
        mTarget = JsonPathParser.parse(params.getString("from_path"));
        mUncodePath = JsonPathParser.parse(params.getString("generated_path"));

        if (mTarget == null || mUncodePath ==null){
            throw new Exception("请求参数'from_path'或'generated_path'异常");
        }

        JSONObject codeJson = null;
        String path = params.getString("code_path");
        if (path != null){
            TranSymptomExcel2Json tool = new TranSymptomExcel2Json();
            // Only the file path is given; the other two arguments are null.
            tool.setPath(path,null,null);
            codeJson = tool.getJsonData();
        }
        mSCode = new SCode(SCode.TYPE_ZZ);
        // When a path is given but the conversion yields null, initCode is used as well.
        if (codeJson != null){
            mSCode.setCode(codeJson);
        }else {
            mSCode.initCode();
        }

    }

    @Override
    public void initialize() {

    }

    @Override
    public JSONObject preprocess(JSONObject object) {
        String word = (String) DataDispatcher.getDataFromPaths(mTarget.getSections(),object);

        // An empty or missing text returns the record unchanged, and so does a null code.
        if (word == null || "".equals(word)){
            return object;
        }

        JSONObject encode = mSCode.getCode(word);
        if (encode != null){
            JsonDocUtil.putData(mUncodePath,null,encode,object);
        }
        return object;
    }
}
