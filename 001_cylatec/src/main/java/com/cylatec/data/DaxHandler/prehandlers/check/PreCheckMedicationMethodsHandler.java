/*
 * Accepts a route-of-administration value only if, after lowercasing, it equals one of the listed
 * words exactly. An empty value is Normal without consulting normalTitle. Anything else, including
 * a listed word with extra text around it, is Abnormal.
 */
package com.cylatec.data.DaxHandler.prehandlers.check;

import com.alibaba.fastjson.JSONObject;

public class PreCheckMedicationMethodsHandler extends PreAbsCheckHandler {
    private String[] mMedications = {"静滴", "VD.", "vd.","vd","输注",
            "静脉输注", "静脉滴注", "滴注", "静脉治疗",
            "点滴", "冲击治疗", "微泵", "ivgtt", "注入", "输","静脉泵入",
            "钟静滴","ivdrip","静脉用药", "大剂量冲击疗法", "泵入", "静脉应用", "注射",
            "静推","输入","推注","静注", "推", "静脉注射", "IV", "iv","注药", "肌注",
            "肌肉注射", "im", "皮下注射", "ih", "皮下->", "腔内注射", "鞘内注射",
            "外用", "外涂", "外治", "外敷", "涂", "贴敷", "涂擦", "涂抹", "覆盖", "敷贴",
            "外擦", "外搽", "敷", "抹洗", "涂搽", "外贴", "鼻喷", "外贴", "冲鼻用", "ou",
            "球后注射", "点双眼", "滴双眼", "滴眼", "肛塞", "塞阴", "口服", "服用", "冲服",
            "温服", "服", "顿服", "嚼服", "送服", "PO", "po", "吞服", "帖", "嚼",
            "水煎服", "煎服", "隔日口服", "ｐｏ", "自服", "空腹口服", "餐前口服", "饭中口服",
            "口含", "含服", "含漱", "雾化吸入", "吸入", "喷雾吸入", "雾吸"};

    @Override
    protected int getStatus(String target, JSONObject object) {
        if (isNull(target)) return TYPEN;
        for (int i = 0; i < mMedications.length; i++) {
            // Lowercasing lets 'IVGTT' match 'ivgtt'; entries are compared one by one with equals,
            // so their order does not affect the result.
            String str = target.toLowerCase();
            if (str.equals(mMedications[i])) {
                return TYPEN;
            }
        }
        return TYPEA;
    }
}
