/*
 * Loads the class for the "诊断" type from a jar under ./data/libs and creates it with its
 * no-argument constructor; a null class from the loader raises an exception.
 */
package com.cylatec.data.DaxHandler.libs.scode;

import com.cylatec.data.DaxHandler.jarloader.ThirdJarLoader;

public class SDITool extends SCodeTool {

    public SDITool() throws Exception {
        super();

        mCls = ThirdJarLoader.loadThirdPartModuleClass("诊断编码2.SDITool3", "./data/libs/sdi3.jar");
        if (mCls == null) throw new Exception("没找到第三方库");
        mSCodeTool = mCls.newInstance();
    }
}
