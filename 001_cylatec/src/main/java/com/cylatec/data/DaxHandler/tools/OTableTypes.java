/*
 * Holds shared string constants: eleven single labels with QDO, QDR, QDI, QLA or QSY prefixes, and
 * five arrays of column titles. TITLES_HY and TITLES_YY list plain titles. TITLES_HY_QC and
 * TITLES_YY_QC hold the same titles in the same order, each wrapped as "QC单行审结果（…）". So index i in
 * a QC array names the QC column for index i in the plain array.
 */
package com.cylatec.data.DaxHandler.tools;

public class OTableTypes {
    public final static String QDO_BIRTHYEAR = "QDO出生年";
    public final static String QDO_ADDRESS = "QDO地址";
    public final static String QDO_XIYAN = "QDO吸烟";
    public final static String QDO_YINJIU = "QDO饮酒";
    public final static String QDO_XINGBIE = "QDO性别";
    public final static String QDO_RTIMESTAMP = "QDO记录时间戳";
    public final static String QDO_MARRIAGES = "QDO婚姻状况";
    public final static String QDR_DRUG = "QDR用药";
    public final static String QDI_DIAG = "QDI诊断";
    public final static String QLA_TEST = "QLA化验";
    public final static String QSY_SYMPTOM = "QSY症状";

    public final static String[] TITLES_ZD_QC = {
            "QC单行审结果（诊断名称）",
            "QC单行审结果（诊断时间）",
            "QC单行审结果（有无诊断）",
            "QC单行审结果（时间范围）"
    };

    /**
     * Order matters here: entry i must stay the QC form of TITLES_HY entry i, including the 时间范围
     * title that every QC array carries.
     */
    public final static String[] TITLES_HY_QC = {
            "QC单行审结果（化验名称）",
            "QC单行审结果（化验结果）",
            "QC单行审结果（化验单位）",
            "QC单行审结果（化验时间）",
            "QC单行审结果（化验异常）",
            "QC单行审结果（时间范围）",
            "QC单行审结果（样本）",
            "QC单行审结果（化验异常否定词）"
    };

    public final static String[] TITLES_HY = {
            "化验名称",
            "化验结果",
            "化验单位",
            "化验时间",
            "化验异常",
            "时间范围",
            "样本",
            "化验异常否定词"
    };

    /**
     * Kept entry for entry in step with TITLES_YY, seven titles each.
     */
    public final static String[] TITLES_YY_QC = {
            "QC单行审结果（用药名称）",
            "QC单行审结果（用药时间）",
            "QC单行审结果（用药剂量）",
            "QC单行审结果（用药频次）",
            "QC单行审结果（用药方式）",
            "QC单行审结果（时间范围）",
            "QC单行审结果（是否使用）"
    };

    public final static String[] TITLES_YY = {
            "用药名称",
            "用药时间",
            "用药剂量",
            "用药频次",
            "用药方式",
            "时间范围",
            "是否使用"
    };

    public final static String[] TITLES_ZZ_QC = {
            "QC单行审结果（功能/形态中心词）",
            "QC单行审结果（部位中心词）",
            "QC单行审结果（症状时间）",
            "QC单行审结果（症状是否存在）",
            "QC单行审结果（时间范围）"
    };
}
