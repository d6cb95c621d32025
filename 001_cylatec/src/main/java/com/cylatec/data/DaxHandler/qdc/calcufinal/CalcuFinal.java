/*
 * Runs the final-value calculation for one type key. A static table maps each type string to a
 * FinalCalculate subclass. calculate makes a fresh instance for every call, gives it the
 * preprocess handler, and then runs it against the collection and document.
 */
package com.cylatec.data.DaxHandler.qdc.calcufinal;

import com.alibaba.fastjson.JSONObject;
import com.mongodb.client.MongoCollection;
import com.cylatec.data.DaX.preprocess.AbsPreprocessHandler;

import java.util.HashMap;

import org.bson.Document;

public class CalcuFinal {
    /**
     * Filled once by the static block below. A type not put here makes calculate throw, so a new
     * subclass must be registered here to be reachable.
     */
    private static HashMap<String, Class<? extends FinalCalculate>> calculateClass = new HashMap<>();

    static {
        calculateClass.put("QDO出生年", CalculateBirthYear.class);
        calculateClass.put("QDO地址", CalculateAddress.class);
        calculateClass.put("QDO吸烟", CalculateXiYan.class);
        calculateClass.put("QDO饮酒", CalculateYinJiu.class);
        calculateClass.put("QDO性别", CalculateGender.class);
        calculateClass.put("QDO记录时间戳", CalculateRtimestamp.class);
        calculateClass.put("QDO婚姻状况", CalculateMarriages.class);
        calculateClass.put("QDR用药", CalculateYongYao.class);
        calculateClass.put("QDI诊断", CalculateZhenDuan.class);
        calculateClass.put("QLA化验", CalculateHuaYan.class);
        calculateClass.put("QSY症状", CalculateZhengZhuang.class);
    }

    public static void calculate(String type, MongoCollection<Document> collection, JSONObject doc, AbsPreprocessHandler handler) {
        Class<? extends FinalCalculate> clazz = calculateClass.get(type);
        if (clazz == null) {
            // This is thrown outside the try block, so an unknown type reaches the caller, unlike
            // the failures caught below.
            throw new RuntimeException("没有处理类型为：" + type + " 的类");
        }
        try {
            // newInstance needs an accessible no-argument constructor. Any exception from creating
            // the instance or from the calculation is only printed, and calculate then returns
            // normally.
            FinalCalculate calculate = clazz.newInstance();
            calculate.setPreHandler(handler);
            calculate.calculate(collection, doc);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
