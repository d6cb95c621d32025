/*
 * Clears one of two duplicated sign descriptions on a row when the quantitative text plus unit
 * equals the qualitative text. Qualitative-looking values keep the qualitative field, and other
 * values keep the quantitative field.
 */
package com.cylatec.data.DaxHandler.prehandlers;

import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.preprocess.AbsPreprocessHandler;
import com.cylatec.data.DaxHandler.tools.HQTools;

import java.util.ArrayList;

/**
 * 体征定量描述与定性描述重复时，只保留其中一个；
 */
public class PreZZHDPHandler extends AbsPreprocessHandler {

    private  ArrayList<String> mList = new ArrayList<>();
    @Override
    public void initialize() {

        // Sign and 阳性/阴性-style values that count as qualitative results when they appear in the
        // quantitative field.
        String mDatas[] = {"neg", "-neg", "阳性(++)", "阳性(+++)", "可疑±", "+－", "-/+", "+_", "--", "+2", "假阳性", "可疑（+/-）", "大三阳", "+3", "+1", "半阳性", "阳性（p）", "阴性（－）", "-+", "＋＋", "阴性", "阳性", "+", "-", "++", "+-", "+++", "±", "1+", "2+", "3+", "4+", "+/-", "阴", "阳", "1+", "阳性（+）", "弱阳性", "强阳性", "阴性（-）", "高滴度阳性", "可疑（±）", "++++", "阳性（++）", "可疑（+-）", "可疑阳性", "微弱阳性", "可疑+", "可疑-", "可疑+-"};

        for (String data : mDatas) {
            mList.add(data);
        }
    }

    @Override
    public JSONObject preprocess(JSONObject object) {
        String dlms = object.getString("体征定量描述");
        String dldw = object.getString("体征定量单位");
        String dxms = object.getString("体征定性描述");
        if(HQTools.isEmpty(dlms))
            return null;

        // Rows without this duplication return null. For example, 5 with unit mg matches a
        // qualitative 5mg.
        if(!(dlms+dldw).equals(dxms)){
            return null;
        }

        // For example, 阳性 in both fields is in the list, so the quantitative field is blanked.
        // With 5 and mg against 5mg, the quantitative value is kept and the qualitative field is
        // blanked.
        if(mList.contains(dlms)){
            object.put("体征定量描述", "");
        }else{
            object.put("体征定性描述", "");
        }
        return object;
    }
}
