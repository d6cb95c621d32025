package com.cylatec.data.DaxHandler.check;

import com.alibaba.fastjson.JSONArray;
import com.cylatec.data.DaxHandler.tools.Tools;

/**
 * 类路径下的数据文件(/datas, /表型禁用锚点等)
 */
public class Data {

	/**
	 * 读取类路径下的json对象文件, 没有时返回空对象
	 * @param path 如"/表型禁用锚点/用药.json"
	 * @return
	 */
	public static Object getJSON(String path) {
		// The path is used as given, so it must start with a slash to resolve from the classpath
		// root.
		return Tools.getJsonObject(path);
	}

	/**
	 * 读取/datas下的数组数据, 如"婚姻范围", 没有时返回空数组
	 * @param name
	 * @return
	 */
	public static JSONArray getArray(String name) {
		// The name is joined to /datas/ unchanged, so "婚姻范围" reads /datas/婚姻范围.
		return Tools.getJsonArray("/datas/" + name);
	}
}
