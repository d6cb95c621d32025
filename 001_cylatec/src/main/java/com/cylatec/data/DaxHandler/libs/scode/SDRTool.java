/*
 * Loads the class for the "用药" type from a jar under ./data/libs and creates it with its
 * no-argument constructor; a null class from the loader raises an exception.
 */
package com.cylatec.data.DaxHandler.libs.scode;

import com.cylatec.data.DaxHandler.jarloader.ThirdJarLoader;

public class SDRTool extends SCodeTool{

    public SDRTool() throws Exception {
        super();

        mCls = ThirdJarLoader.loadThirdPartModuleClass("用药归类.SDRTool", "./data/libs/sdr1.jar");
        if (mCls == null) throw new Exception("没找到第三方库");
        mSCodeTool = mCls.newInstance();
    }
}
