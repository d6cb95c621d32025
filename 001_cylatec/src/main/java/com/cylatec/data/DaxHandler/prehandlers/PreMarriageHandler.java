/*
 * Finds the marital status of a record and appends it as a new entry to the basic-information
 * array at dataPath, which defaults to "msdata.基本信息". preprocess first searches that array for an
 * entry whose title is a known marriage title and whose content is non-empty. If none is found, it
 * takes the "婚否" field of the first entry of the record's "婚育史" array. The value found is added
 * with its paragraph title, context and start position under the title "预处理得到的婚否".
 */
package com.cylatec.data.DaxHandler.prehandlers;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.dispatch.DataDispatcher;
import com.cylatec.data.DaX.path.JsonPath;
import com.cylatec.data.DaX.path.JsonPathParser;
import com.cylatec.data.DaX.preprocess.AbsPreprocessHandler;

import java.util.ArrayList;

/**
 * @desc 从各种数据能确定婚配的进行整理到基本信息
 */

public class PreMarriageHandler extends AbsPreprocessHandler {

    private JsonPath dataPath = null;

    /**
     * Titles are matched by exact string equality, so spacing and case variants must be listed one
     * by one.
     */
    private static final ArrayList<String> marriageTitles = new ArrayList<String>(); //各种可能的婚配字段
    static{
        String[] titles = {"婚配","婚姻MaritalStatus","婚姻marital Status","婚姻Marital Status","婚姻","婚否","婚姻状况"};
        for (int i=0;i<titles.length;i++){
            marriageTitles.add(titles[i]);
        }
    }

	@Override
	public void setParams(JSONObject params) throws Exception {
		super.setParams(params);

        try {
            // Without data_path, initialize sets the default path instead.
            if (params.containsKey("data_path")) {
                this.dataPath = JsonPathParser.parse(params.getString("data_path"));
            }
        }catch (Exception e){
            throw new RuntimeException(e);
        }

	}

	@Override
	public JSONObject preprocess(JSONObject object) {
        String marriage = "";
        String context = "";
        String dlbt = "";
        String startPos = "";

        JSONArray basicInfo = (JSONArray)(DataDispatcher.getDataFromPaths(dataPath.getSections(),object));
        // This also covers a path that selects nothing; in that case neither source is searched.
        if (basicInfo == null){
            return object; // 没有基本信息数组, 无处放婚否
        }
        for (int i=0;i<basicInfo.size();i++){
            JSONObject mar = basicInfo.getJSONObject(i);
            if (marriageTitles.contains(mar.getString("基本信息"))){
                String content = mar.getString("基本信息内容");
                if (content != null && !content.isEmpty()) {
                    marriage = content;
                    context = mar.getString("上下文");
                    dlbt = mar.getString("段落标题");
                    startPos = mar.getString("基本信息内容开始位置");
                    // The first matching entry with non-empty content wins, and later entries are
                    // ignored.
                    break;
                }
            }
        }

        // The fallback runs only when the array gave no value, and it looks at the first 婚育史 entry
        // only.
        if (marriage.isEmpty()){
            JSONArray hunyu= object.getJSONArray("婚育史");
            if (hunyu!=null&&hunyu.size()>0){
                JSONObject mJsonObject=hunyu.getJSONObject(0);
                String hunyustr = mJsonObject.getString("婚否");
                if (hunyustr != null && !hunyustr.isEmpty()){
                    marriage = hunyustr;
                    context = mJsonObject.getString("上下文");
                    dlbt = mJsonObject.getString("段落标题");
                    // In this source the start position is read from "婚否开始位置".
                    startPos = mJsonObject.getString("婚否开始位置");
                }
            }
        }

        // When neither source gives a value, the array is left unchanged.
        if (!marriage.isEmpty()){
            JSONObject newObj = new JSONObject();
            newObj.put("段落标题",dlbt);
            newObj.put("基本信息","预处理得到的婚否");
            newObj.put("基本信息内容",marriage);
            newObj.put("上下文",context);
            newObj.put("基本信息内容开始位置",startPos);
            basicInfo.add(newObj);
        }

        return object;
	}

	@Override
	public void initialize() {
        // Fills in the default only when setParams did not set a path.
        if (dataPath == null) {
            try {
                this.dataPath = JsonPathParser.parse("msdata.基本信息");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
	}

}
