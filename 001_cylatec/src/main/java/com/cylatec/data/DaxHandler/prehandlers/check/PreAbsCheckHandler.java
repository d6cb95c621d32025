/*
 * Turns the string status of the base check into an int code. Subclasses implement getStatus and
 * return TYPEN, TYPEA or TYPED, which getCheckResult maps through mStatus to 'Normal', 'Abnormal'
 * or 'Diff'. It also reads the optional 'normalTitle'/'normalKey' pair, which isNormalType uses to
 * decide whether a missing value counts as normal.
 */
package com.cylatec.data.DaxHandler.prehandlers.check;

import com.alibaba.fastjson.JSONObject;

public abstract class PreAbsCheckHandler extends PreAbsCheckHander {
    protected String mNormalTitle;
    protected String mNormalKey;

    /**
     * These codes index mStatus, so their values and the array order must stay aligned.
     */
    protected final int TYPEN = 0;
    protected final int TYPEA = 1;
    protected final int TYPED = 2;

    protected final String[] mStatus = new String[]{"Normal", "Abnormal", "Diff"};

    @Override
    public void initialize() { }
    @Override
    public void setParams(JSONObject params) throws Exception {
        super.setParams(params);

        mNormalTitle = params.getString("normalTitle");
        mNormalKey = params.getString("normalKey");
    }

    @Override
    protected String getCheckResult(String target, JSONObject object) {
        int state = getStatus(target, object);
        // A code past the end of the array yields an empty status string instead of an index
        // error.
        if (state >= mStatus.length) return "";
        return mStatus[state];
    }
    protected void setCheckResult(JSONObject object, String head, int state) {
        setCheckResult(object, head, mStatus[state]);
    }

    protected String getStatusByType(int type) { return mStatus[type]; }

    protected boolean isNormalType(JSONObject obj) {
        boolean isNormal = false;
        // True only when both parameters are set and the record's normalTitle field equals
        // normalKey exactly; for example, normalTitle 'sex' with normalKey 'M' matches only
        // records whose 'sex' is 'M'.
        if (mNormalTitle != null && mNormalKey != null && mNormalKey.equals(obj.getString(mNormalTitle))) {
            isNormal = true;
        }
        return isNormal;
    }

    protected abstract int getStatus(String target, JSONObject object);
}
