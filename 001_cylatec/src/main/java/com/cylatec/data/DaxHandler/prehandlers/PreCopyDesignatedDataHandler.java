/*
 * Copies values read at configured source paths into the same row at new root-level paths. Each
 * element of "copyPaths" names a "targetPath" to read and a "newPath" to write, and both are
 * parsed again for every row. A failure on one entry is printed and skipped, so the remaining
 * entries still run and any non-null row is returned.
 */
package com.cylatec.data.DaxHandler.prehandlers;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.dispatch.DataDispatcher;
import com.cylatec.data.DaX.path.JsonDocUtil;
import com.cylatec.data.DaX.path.JsonPath;
import com.cylatec.data.DaX.path.JsonPathParser;
import com.cylatec.data.DaX.preprocess.AbsPreprocessHandler;
import com.cylatec.data.DaX.utils.Log;

/**
 * 复制指定路径数据<br>
 * 预处理器，将某个指定路径的数据按照指定路径追加到当前数据中。
 *
 */
public class PreCopyDesignatedDataHandler extends AbsPreprocessHandler {

    private JSONArray mArray;

    @Override
    public void initialize() {

    }

    @Override
    public void setParams(JSONObject params) throws Exception {
        super.setParams(params);
        // Each element must be an object with "targetPath" and "newPath" strings; only the
        // presence of the array is checked here.
        mArray = params.getJSONArray("copyPaths");
        if (mArray == null) {
            throw new Exception("参数paths必须存在切为JSONArray格式");
        }
    }

    @Override
    public JSONObject preprocess(JSONObject object) {
        if (object == null) {
            return object;
        }
        for (int i = 0; i < mArray.size(); i++) {
            JSONObject path = mArray.getJSONObject(i);

            try {
                JsonPath dataPath = JsonPathParser.parse(path.getString("targetPath"));
                JsonPath generatedPath = JsonPathParser.parse(path.getString("newPath"));

                Object data = DataDispatcher.getDataFromPaths(dataPath.getSections(), object);
                // A missing source value is only logged, leaving the row unchanged for that entry.
                if (data != null) {
                    //只能从根目录添加原始数据
                    if(generatedPath.isFromRootPath()){
                        JsonDocUtil.putData(generatedPath, null, data, object);
                    }else{
                        // This is thrown inside the try, so it is printed and the loop moves on to
                        // the next entry instead of failing the row.
                        throw new RuntimeException("prehandler:拷贝指定路径数据 的目的路径必须是根目录路径，即$开头的!");
                    }
                }else{
                    Log.i("找不到要拷贝的数据:"+dataPath.toString());
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }


        return object;

    }


}
