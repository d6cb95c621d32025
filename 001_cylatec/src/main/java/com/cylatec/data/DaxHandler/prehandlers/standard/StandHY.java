/*
 * Turns one extracted lab-test record into a standardized record. The constructor loads the
 * disabled-anchor data and fails if it is empty; initConfigData must then run before calculate,
 * because it builds the group-to-sample-type lookup from the 化验组 sheet. calculate copies each
 * source field into a value key plus a "_原" key, and then resolves the record's group into its
 * sample type. It raises the DQC flag when a group is named but has no mapping.
 */
package com.cylatec.data.DaxHandler.prehandlers.standard;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.reader.DSExcelReader;
import com.cylatec.data.DaX.reader.DSReader;
import com.cylatec.data.DaxHandler.check.Data;
import com.cylatec.data.DaxHandler.tools.HQTools;
import com.cylatec.data.DaxHandler.tools.JSONHelper;

import java.util.Hashtable;

/**
 * 化验的处理流程 1. 化验组用map过滤
 */
public class StandHY extends Standard {
    /**
     * Maps a raw group name to its sample type and is filled by initConfigData; calculate reads it
     * only when the record carries a non-empty 化验组.
     */
    private JSONObject mGroupMapping;

    public StandHY(String type) {
        super(type);

        // When HQTools.isEmpty reports this data empty, construction stops with a
        // RuntimeException, so no instance exists without anchors.
        mNoAnchors = (JSONObject) Data.getJSON("/表型禁用锚点/化验.json");
        if (HQTools.isEmpty(mNoAnchors)) {
            throw new RuntimeException("禁用锚点数据为空");
        }
    }

    @Override
    public void initConfigData(JSONObject params) {
        super.initConfigData(params);

        Hashtable<String, DSReader> readerMap = mHandler.getMultiQueryReaders();
        DSExcelReader reader = null;

        // 化验组
        reader = (DSExcelReader) readerMap.get("化验组");
        // If the 化验组 reader is absent, initReader returns an empty map, and every named group then
        // becomes a DQC case in calculate.
        mGroupMapping = initReader(reader, "原始名", "样本类型");

    }

    @Override
    public JSONObject calculate(JSONObject object) {
        JSONObject newObj = new JSONObject();
        // Starts cleared; in this method only an unmapped group sets it to true.
        setDQCValue(newObj, false);

        // 收集化验的标准化字段
        setData(JSONHelper.getStringValue(object, "化验条件"), "化验条件", newObj);
        setData(JSONHelper.getStringValue(object, "化验组"), "化验组", newObj);
        // Output keys do not always match input keys; for example the source 化验 lands under 化验名称.
        setData(JSONHelper.getStringValue(object, "化验"), "化验名称", newObj);
        setData(JSONHelper.getStringValue(object, "化验样本"), "化验名称样本", newObj);
        setData(JSONHelper.getStringValue(object, "化验变化态"), "化验变化态", newObj);
        setData(JSONHelper.getStringValue(object, "数值"), "化验结果（定量）", newObj);
        setData(JSONHelper.getStringValue(object, "化验数值高峰值"), "化验结果（定量）-区间高峰值", newObj);
        setData(JSONHelper.getStringValue(object, "数值单位"), "化验单位", newObj);
        setData(JSONHelper.getStringValue(object, "化验定性结果"), "化验结果（定性）", newObj);
        setData(JSONHelper.getStringValue(object, "化验定性结果高峰值"), "化验结果（定性）-区间高峰值", newObj);
        setData(JSONHelper.getStringValue(object, "化验描绘词"), "化验描绘词", newObj);
        setData(JSONHelper.getStringValue(object, "否定词"), "化验异常否定词", newObj);
        setData(JSONHelper.getStringValue(object, "异常"), "化验值状态", newObj);
        setData(JSONHelper.getStringValue(object, "时间"), "化验时间", newObj);
        setData(JSONHelper.getStringValue(object, "模糊时间类型"), "时间范围", newObj);

        // 关联化验的化验组
        String name = object.getString("化验组");
        // A record with no group keeps an empty sample type and does not raise DQC.
        String groupYB = "";

        if (!HQTools.isEmpty(name)) {
            // A miss returns null; the sample type then falls back to "" and DQC is raised.
            groupYB = mGroupMapping.getString(name);
            if (groupYB == null) {
                groupYB = "";
                setDQCValue(newObj, true);
            }
        }

        // The sample type is derived rather than read from the source, so its "_原" copy is left
        // empty.
        newObj.put("化验组样本_原", "");
        newObj.put("化验组样本", groupYB);

        return newObj;
    }

    /**
     * No normalization happens here, so the value and its "_原" copy are always identical.
     */
    private void setData(String src, String key, JSONObject newObj) {
        newObj.put(key + "_原", src);
        newObj.put(key, src);
    }

    /**
     * Rows whose key or value is blank are skipped, and for a repeated key the later row
     * overwrites the earlier one.
     */
    private JSONObject initReader(DSExcelReader reader, String keyTitle, String valueTitle) {
        JSONObject data = new JSONObject();
        if (reader == null) {
            return data;
        }

        JSONArray array = reader.getAllDocument();
        for (int i = 0; i < array.size(); i++) {
            JSONObject obj = array.getJSONObject(i);
            String key = obj.getString(keyTitle);
            String value = obj.getString(valueTitle);

            if (HQTools.isEmpty(key) || HQTools.isEmpty(value)) {
                continue;
            }

            data.put(key, value);
        }

        return data;
    }

}
