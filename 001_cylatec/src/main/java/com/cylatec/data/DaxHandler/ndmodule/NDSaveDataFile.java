/*
 * Writes the task's "data" value to the file at "writePath" through FileHelper.WriteStrng2File.
 * JSON objects and arrays are first pretty-printed by JSONHelper.formatJson; any other value is
 * written as its toString text.
 */
package com.cylatec.data.DaxHandler.ndmodule;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.itrans.INoDataModule;
import com.cylatec.data.DaX.utils.FileHelper;
import com.cylatec.data.DaxHandler.tools.HQTools;
import com.cylatec.data.DaxHandler.tools.JSONHelper;

public class NDSaveDataFile extends INoDataModule{

	@Override
	protected void doNoDataTask(JSONObject config) throws Exception {
		JSONObject task = config.getJSONObject("task");
		if(HQTools.isJsonObjectEmpty(task)){
			throw new Exception("任务参数‘task’不能为空");
		}
		String fileName = task.getString("writePath");
		if(HQTools.isEmpty(fileName)){
			throw new Exception("task内参数‘writePath’不能为空");
		}
		Object object = task.get("data");
		if(object == null){
			throw new Exception("task内参数‘data’不能为空");
		}
		String data = null;
		if(object instanceof JSON){
			data = JSONHelper.formatJson(object.toString());
		}else{
			data = object.toString();
		}
		// If formatting yields null, a fixed message is written in place of the data, so the write
		// still happens.
		if(data == null){
			data = "数据异常";
		}
		FileHelper.WriteStrng2File(data, fileName, true);	
	}

}
