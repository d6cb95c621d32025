/*
 * Debug launcher that loads one JSON request file from a sibling project directory and runs it
 * through the singleton Dax engine, printing "finished..." on success and a stack trace on any
 * failure.
 */
package com.cylatec.data.DaxHandler;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.cylatec.data.DaX.Dax;
import com.cylatec.data.DaX.exceptions.ConfigException;

import java.io.File;

import org.apache.commons.io.FileUtils;

public class DebugDaXMain {

	public static void main(String[] args) {
		try {
			String path = "test/生成patient表.json";
			String jsonStr = FileUtils.readFileToString(new File("../002_DaX/debug_requests/" + path));
			// OrderedField keeps the file's key order in the parsed object instead of hash order.
			JSONObject json = JSONObject.parseObject(jsonStr, Feature.OrderedField);

			Dax.getInstance().runTrans(json, null);
			System.out.println("finished...");
		} catch(ConfigException ce) {
			ce.printStackTrace();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
}
