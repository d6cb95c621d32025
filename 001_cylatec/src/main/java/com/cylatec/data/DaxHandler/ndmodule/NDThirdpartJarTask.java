/*
 * Loads a class from a jar in ./data/libs, using the config fields "jarFile" and "classpath". It
 * creates an instance through the no-argument constructor and invokes its public run(String)
 * method with the whole config serialized to JSON.
 */
package com.cylatec.data.DaxHandler.ndmodule;

import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.itrans.INoDataModule;
import com.cylatec.data.DaxHandler.jarloader.ThirdJarLoader;

import java.lang.reflect.Method;
import java.util.logging.Logger;

public class NDThirdpartJarTask extends INoDataModule {
	private static Logger logger = Logger.getLogger(NDThirdpartJarTask.class.getSimpleName());

	protected Class<?> mCls;
	protected Method mMethod;
	protected Object toolInstance;

	@Override
	protected void doNoDataTask(JSONObject config) throws Exception {
		String jarFile = config.getString("jarFile");
		String classpath = config.getString("classpath");

		logger.info("start thirdpart tool: " + jarFile);
		logger.info("jarFile: " + jarFile);
		logger.info("classpath: " + classpath);

		mCls = ThirdJarLoader.loadThirdPartModuleClass(classpath, "./data/libs/" + jarFile);
		toolInstance = mCls.newInstance();

		// The Method lookup is cached on this object, so later runs reuse the first class's run
		// method even though the class and instance are reloaded each time.
		if (mMethod == null) {
			mMethod = mCls.getMethod("run", new Class[] { String.class });
		}
		mMethod.invoke(toolInstance, new Object[] { config.toJSONString() });

		logger.info("thirdpart tool finished!");

	}
}
