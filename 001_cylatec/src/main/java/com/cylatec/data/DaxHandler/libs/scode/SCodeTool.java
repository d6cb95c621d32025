/*
 * Base for tools that forward findSimilar and update calls by reflection to an object of a class
 * loaded from an external jar. Subclass constructors must set mCls and mSCodeTool before any call,
 * and mMethod caches the method most recently looked up.
 */
package com.cylatec.data.DaxHandler.libs.scode;

import java.lang.reflect.Method;

public abstract class SCodeTool {
    protected Object mSCodeTool;
    protected Method mMethod;
    protected Class<?> mCls;

    public SCodeTool() throws Exception {

    }

    public String[] findSimilar(String word) {
        String[] results = null;
        try {
            // mMethod is shared by all calls, so look it up again when it holds another method
            if (mMethod == null || !"findSimilar".equals(mMethod.getName()))
                mMethod = mCls.getMethod("findSimilar", String.class);
            results = (String[]) mMethod.invoke(mSCodeTool, word);
        } catch (Exception e) {
            // Failures are only printed, so findSimilar then returns null.
            e.printStackTrace();
        }
        return results;
    }

    public void update(String filePath) {
        try {
            // The parameter-count check tells the two update overloads apart, since both share one
            // name.
            if (mMethod == null || !"update".equals(mMethod.getName()) || mMethod.getParameterTypes().length != 1)
                mMethod = mCls.getMethod("update", String.class);
            mMethod.invoke(mSCodeTool, filePath);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void update(String filePath, int weight) {
        try {
            if (mMethod == null || !"update".equals(mMethod.getName()) || mMethod.getParameterTypes().length != 2)
                mMethod = mCls.getMethod("update", String.class, int.class);
            mMethod.invoke(mSCodeTool, filePath, weight);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
