/*
 * Applies the smoking rule to the 饮酒 fields, with ALCOHOL codes.
 */
package com.cylatec.data.DaxHandler.patientEntity;

/**
 * 病人实体——饮酒
 * 输入=有无
 * 输出： 饮酒
 *
 */
public class PEntityYinJiu extends PEntityXiYan {

    public PEntityYinJiu() {
        super();
        // Replaces the inherited codes array that PEntityXiYan.getEntity indexes.
        mCodes = new String[] { "ALCOHOL0", "ALCOHOL1", "ALCOHOL2" };
    }

    @Override
    protected String getEntityTitle() {
        return "饮酒";
    }

    @Override
    protected String getEntityFinalTitle() {
        return "最终-饮酒";
    }
}
