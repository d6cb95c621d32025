/*
 * Maps an attribute name to a fresh extractor instance and returns null for any unrecognised name;
 * the caller must still call setPreHandler on the result before using it.
 */
package com.cylatec.data.DaxHandler.patientEntity;

/**
 * 病人实例工厂，生产具体的病人实体值提取类
 *
 */
public class PEntityFactory {
    public static PEntityAbs getInstance(String type) {

        if ("性别".equals(type)) {
            return new PEntityGender();
        }
        if ("出生年".equals(type)) {
            return new PEntityBirthYear();
        }
        if ("婚姻".equals(type)) {
            return new PEntityMarriage();
        }
        if ("地址".equals(type)) {
            return new PEntityAddress();
        }
        if ("吸烟".equals(type)) {
            return new PEntityXiYan();
        }
        if ("饮酒".equals(type)) {
            return new PEntityYinJiu();
        }

        return null;
    }

}
