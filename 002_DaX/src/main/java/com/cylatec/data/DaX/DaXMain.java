/*
 * Runs one transfer from a fixed request file, parsed with field order kept, and prints elapsed
 * milliseconds or the stack trace.
 */
package com.cylatec.data.DaX;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.File;
import java.text.SimpleDateFormat;

import org.apache.commons.io.FileUtils;

public class DaXMain {
	public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	public static void main(String[] args) {
		try{
			long start = System.currentTimeMillis();
			// With no server passed, runTrans never stops a server or exits the process.
			Dax.getInstance().runTrans(JSONObject.parseObject(FileUtils.readFileToString(new File("./debug_requests/checks/r_测试校验诊断2.json")),Feature.OrderedField), null);
			System.out.println("finished..." + (System.currentTimeMillis() - start));
		}catch(Exception ce){
			ce.printStackTrace();
		}
	}
}
