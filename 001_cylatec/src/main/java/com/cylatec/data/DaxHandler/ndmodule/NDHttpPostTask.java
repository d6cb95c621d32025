/*
 * Posts the task's "post" object to the task's "url" through HttpHelper.Post and prints the reply;
 * a missing task or url raises an exception before any request is made.
 */
package com.cylatec.data.DaxHandler.ndmodule;

import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.itrans.INoDataModule;
import com.cylatec.data.DaX.utils.HttpHelper;
import com.cylatec.data.DaxHandler.tools.HQTools;

public class NDHttpPostTask extends INoDataModule{

	@Override
	protected void doNoDataTask(JSONObject config) throws Exception {
		System.out.println("do http call!!!");
		JSONObject task = config.getJSONObject("task");
		if(HQTools.isJsonObjectEmpty(task)){
			throw new Exception("发送HTTP请求任务参数‘task’不能为空");
		}
		String url = task.getString("url");
		if(HQTools.isEmpty(url)){
			throw new Exception("task内参数‘url’不能为空");
		}
		JSONObject result = HttpHelper.Post(url, task.getJSONObject("post"));
		System.out.println("应答:"+result);
	}

}
