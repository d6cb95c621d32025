package com.cylatec.data.DaX.tools;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.cylatec.data.DaX.Dax;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;

/**
 * 自启动任务: 在后台线程里依次运行./tasks目录下的任务配置
 */
public class ITask {

	private static Logger logger = Logger.getLogger(ITask.class.getSimpleName());

	/**
	 * Starts one daemon thread that runs each .json file in ./tasks in name order, parsed with
	 * field order kept. Each file goes to Dax.runTrans, which is retried every second until it
	 * accepts. A file that fails to read, parse or run is logged, and the loop moves on to the
	 * next.
	 */
	public static void launchTask() {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				File[] files = new File("./tasks").listFiles((dir, name) -> name.endsWith(".json"));
				if (files == null) {
					logger.log(Level.INFO, "没有任务目录: ./tasks");
					return;
				}
				// Sorting by path makes the order predictable; for example, 01-a.json runs before
				// 02-b.json.
				Arrays.sort(files);
				for (File file : files) {
					try {
						// OrderedField keeps keys in file order, for code that depends on the
						// order of steps in the config.
						JSONObject config = JSONObject.parseObject(FileUtils.readFileToString(file, StandardCharsets.UTF_8), Feature.OrderedField);
						logger.log(Level.INFO, "启动任务: " + file.getName());
						while (!Dax.getInstance().runTrans(config, null)) { //服务正在运行别的任务, 等它空闲再启动
							Thread.sleep(1000);
						}
					} catch (Exception e) {
						logger.log(Level.WARNING, "任务失败: " + file.getName(), e);
					}
				}
			}
		});
		// As a daemon, the thread does not keep the JVM alive; any tasks not yet started are
		// abandoned when the program exits.
		thread.setDaemon(true);
		thread.start();
	}
}
