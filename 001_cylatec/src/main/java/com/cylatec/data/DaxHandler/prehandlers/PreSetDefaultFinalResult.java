/*
 * Copies fields in a record into matching "最终-" prefixed fields, with the set of fields chosen by
 * the record's Q表类型 value. preprocess rejects empty records and records with no type. It strips QC
 * feedback keys, then dispatches to one setFinal method per supported type. Each setFinal method
 * mutates the record in place.
 */
package com.cylatec.data.DaxHandler.prehandlers;

import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.preprocess.AbsPreprocessHandler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PreSetDefaultFinalResult extends AbsPreprocessHandler{
    private static final Logger logger = Logger.getLogger(PreSetDefaultFinalResult.class.getSimpleName());

    private static final String QDO_OBJECTS = "实体数据";          //定义每条单独的记录

    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");


    public void setParams(JSONObject params) throws Exception {

    }

    /**
     * Each setFinal method copies whatever get returns, so an absent source field puts null under
     * the 最终 key.
     */
    private void setFinalBirthYear(JSONObject document){

        document.put("最终-出生年", document.get("出生年"));

    }

    private void setFinalAddress(JSONObject document){

        document.put("最终-地址值", document.get("地址值"));

    }

    private void setFinalXiYan(JSONObject document){
        document.put("最终-吸烟", document.get("吸烟"));
    }

    private void setFinalYinJiu(JSONObject document){
        document.put("最终-饮酒", document.get("饮酒"));
    }

    private void setFinalXingBie(JSONObject document){
        document.put("最终-性别", document.get("性别"));
    }

    //只在QDO进行
    private void setFinalTimestamp(JSONObject document) {
        document.put("最终-记录时间戳", document.get("记录时间戳"));
    }

    private void setFinalMarriages(JSONObject document) {

        document.put("最终-婚姻状况", document.get("婚姻状况"));

    }

    private void setFinalDrugs(JSONObject document){
        document.put("最终-用药名称", document.get("用药名称"));

        document.put("最终-用药时间", document.get("用药时间"));

        document.put("最终-用药剂量", document.get("用药剂量"));

        document.put("最终-用药频次", document.get("用药频次"));

        document.put("最终-用药方式", document.get("用药方式"));
    }

    /**
     * The unit is the only field with a fallback: "未提及" is used when the key is absent, while a
     * present key holding null is copied as null.
     */
    private void setFinalTest(JSONObject document){
        document.put("最终-标准化验名", document.get("标准化验名"));

        document.put("最终-化验结果", document.get("化验结果"));


        if(document.containsKey("标准化验单位"))
            document.put("最终-标准化验单位", document.get("标准化验单位"));
        else
            document.put("最终-标准化验单位", "未提及");

        document.put("最终-化验时间", document.get("化验时间"));


    }

    private void setFinalDiag(JSONObject document){

        document.put("最终-诊断名称", document.get("诊断名称"));

        document.put("最终-诊断时间", document.get("诊断时间"));

        document.put("最终-有无诊断", document.get("有无诊断"));

    }

    private void setFinalSymptom(JSONObject document){

        // Unlike the other methods, the target names differ from the source names: 症状描述 feeds the
        // 功能/形态 name and 部位描述 feeds the 部位 name.
        document.put("最终-功能/形态标准名称", document.get("症状描述"));

        document.put("最终-部位中心词标准名称", document.get("部位描述"));

    }


    /**
     * Returns null for an empty record or a missing or empty Q表类型. An unsupported type is only
     * logged, and the record is still returned with its QC keys removed and no 最终 fields added.
     */
    public JSONObject preprocess(JSONObject object) {
        JSONObject document = object;
        if(object.size() == 0)
            return null;
        // getString turns a non-string type value into its text, so the equals comparisons below
        // work on text.
        Object otableType = object.getString("Q表类型");
        if(otableType == null || otableType.equals("")){
            logger.log(Level.INFO, "该条数据没Q表类型 －> object: " + object);
            return null;
        } else{
            Set<String> keys = object.keySet();
            // Matching keys are collected first and removed afterwards, because removing while
            // iterating the live keySet would throw ConcurrentModificationException.
            ArrayList<String> rkeys = new ArrayList<>();
            for(String key:keys){
                if(key.startsWith("DQC反馈提交时间") || key.startsWith("QC单行审结果")){
                    rkeys.add(key);
                }
            }

            for(int i = 0; i<rkeys.size(); i++){
                object.remove(rkeys.get(i));
            }

            if(otableType.equals("QDO出生年")){
                setFinalBirthYear(object);
            }
            else if(otableType.equals("QDO地址")){
                setFinalAddress(object);
            }
            else if(otableType.equals("QDO吸烟")){
                // document and object refer to the same JSONObject, so every branch mutates the
                // record that is returned.
                setFinalXiYan(document);
            }
            else if(otableType.equals("QDO饮酒")){
                setFinalYinJiu(document);
            }
            else if(otableType.equals("QDO性别")){
                setFinalXingBie(document);
            }
            else if(otableType.equals("QDO记录时间戳")){
                setFinalTimestamp(document);
            }
            else if(otableType.equals("QDO婚姻状况")){
                setFinalMarriages(document);
            }
            else if(otableType.equals("QDR用药")){
                setFinalDrugs(document);
            }
            else if(otableType.equals("QLA化验")){
                setFinalTest(document);
            }
            else if(otableType.equals("QDI诊断")){
                setFinalDiag(document);
            }
            else if(otableType.equals("QSY症状")){
                setFinalSymptom(document);
            }
            else {
                logger.log(Level.INFO, "尚不支持的类型: " + otableType);
            }
        }

        return object;
    }

    public void initialize(){

    }
}
