/*
 * Runs an external module as a child "java -jar" process. The subclass supplies the jar path and a
 * parameter string built from the config. doDBTask splits that string into arguments, streams the
 * child's output and records success or failure from its exit code.
 */
package com.cylatec.data.DaX.itrans;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public abstract class ITransModule extends INoDataModule {
	
	/**
	 * @param moduleName 模块名 itranslibs文件夹下存放其它模块jar的文件夹，以模块名来组织文件夹
	 * @return 模块所在的相对路径
	 */
	protected String findITransModuleDir(String moduleName) {
		
		String libModuleDir = "";
		
		// Paths are relative to the working directory; the local itranslibs folder is tried first,
		// then the one under ../DaX.
		if (new File("./itranslibs/" + moduleName + "/").exists()) {
			libModuleDir = "./itranslibs/" + moduleName + "/";
		}
		
		else if (new File("../DaX/itranslibs/" + moduleName + "/").exists()) {
			libModuleDir = "../DaX/itranslibs/" + moduleName + "/";
		}
		
		else {
			throw new RuntimeException("未找到" + "./itranslibs/" + moduleName + "/" + "目录, 文件夹不存在!");
		}
		
		return libModuleDir;
		
	}
	
	@Override
	public final void doDBTask(JSONObject config) throws Exception {
		String params = combineParamString(config);

		String jarFile = getJarFilepath();
		// 参数按空格分开, 单引号里的空格不分开(如filterquery里的时间), 每个参数完整地传给程序
		ArrayList<String> command = new ArrayList<String>(Arrays.asList("java", "-jar", jarFile));
		// Splits on runs of spaces only where an even number of single quotes follows, so "-q 'a
		// b' -n 1" gives -q, 'a b', -n, 1; the quotes stay in the argument because no shell runs.
		command.addAll(Arrays.asList(params.trim().split(" +(?=([^']*'[^']*')*[^']*$)")));
		Process process = Runtime.getRuntime().exec(command.toArray(new String[0]));
		this.readProcessOutput(process);
		int exitCode = process.waitFor();
		if (exitCode == SUCCESS) {
			normalOutputLines.add("dbtask成功完成!");
		}
		else {
			normalOutputLines.add("dbtask失败!");
		}
	}
	
	/**
	 * 重载该方法将输入参数配置化，不需要重载doDBTask的方法，重载该方法即可，它将被用于doDBTask中做输入参数的组合
	 * @param config 配置文本
	 * @return 重建后的输入参数行文本串
	 */
	protected abstract String combineParamString(JSONObject config);
	
	/**
	 * @return 你要执行的jar包的完整路径
	 */
	protected abstract String getJarFilepath();
	
	@Override
	protected final void doNoDataTask(JSONObject config) {
		// Final and throwing, so subclasses supply a jar and parameters instead of a task body.
		throw new RuntimeException("Implements is forbidden!");
	}
	
}
