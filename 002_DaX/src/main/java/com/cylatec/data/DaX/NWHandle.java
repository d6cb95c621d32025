/*
 * Abstract handler with a start step taking a JSON config and a per-item step returning JSON.
 */
package com.cylatec.data.DaX;

import com.alibaba.fastjson.JSONObject;

public abstract class NWHandle {
	
	public abstract void doNW(JSONObject config); //nw开始
	
	public abstract JSONObject doWork(Object data); //nw特有的处理
	//虽然写在NWHandle比较奇怪，但是表示有这个即时处理就成了
	
	
}
