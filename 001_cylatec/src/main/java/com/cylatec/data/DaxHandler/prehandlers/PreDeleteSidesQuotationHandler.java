/*
 * Strips unbalanced double quotes, ASCII or curly, from one column and writes the result to
 * another. A value of two or more characters that starts and ends with a quote has the outer pair
 * removed first. Then a leading quote is removed when no other closing quote remains, or else a
 * trailing quote is removed when no opening quote comes before it.
 */
package com.cylatec.data.DaxHandler.prehandlers;

import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.preprocess.AbsPreprocessHandler;

/**
 * 双引号问题
 * 1.仅左边存在或者右边存在的情况，去除符号，输出结果
 * 2.左右两边都存在双引号，去除引号，进入判断是否仅左，仅右的情况
 */
public class PreDeleteSidesQuotationHandler extends AbsPreprocessHandler {
    private String mResultColumnName;
    private String mCheckColumnName;
    @Override
    public void initialize() {

    }

    @Override
    public void setParams(JSONObject params) throws Exception {
        super.setParams(params);
        mResultColumnName = params.getString("resultColumnName");
        mCheckColumnName = params.getString("checkColumnName");
        if (null == mCheckColumnName || null == mResultColumnName) {
            throw new Exception("prehandlers参数resuleColumnName,checkColumnName不能为空");
        }

    }
    @Override
    public JSONObject preprocess(JSONObject object) {
        if (object !=null) {
            String target = object.getString(mCheckColumnName);
            if (target == null || "".equals(target)) {
                return object;
            }
            String result = "";
            char start = target.charAt(0);
            char end = target.charAt(target.length()-1);
            // The length check keeps a lone '"' from counting as both ends; it falls to the
            // leading-quote rule instead and becomes "".
            if (target.length() > 1 && (start=='“' ||  start =='"')
                    && (end=='”' || end =='"'))
            {
                target = target.substring(1,target.length()-1);
                start = target.isEmpty() ? ' ' : target.charAt(0);
                end = target.isEmpty() ? ' ' : target.charAt(target.length()-1);
            }
            if ((start=='“' ||  start =='"')
                    &&
                    target.indexOf('”') < 0&&target.indexOf('"', 1) < 0
                    // 仅左边有符号情况 右边没有， 去除左边符号 可能右边有内容
                    )
            {
                target = target.substring(1);
            }else{
                if ((end=='”' ||  end =='"')
                        &&
                        target.indexOf('“') < 0&&target.lastIndexOf('"', target.length()-2) < 0
                        )
                // 仅右边有符号情况 左边没有， 去除右边符号 可能左边有内容
                {
                    result = target.substring(0,target.length()-1);
                }
            }
            // A lone "”" gives "" and then falls back to "”".
            if ("".equals(result)){
                result = target;
            }
            object.put(mResultColumnName,result);
        }
        return object;
    }

}
