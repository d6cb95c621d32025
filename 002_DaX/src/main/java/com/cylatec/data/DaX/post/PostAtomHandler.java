package com.cylatec.data.DaX.post;

import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.path.Router;

//后处理过程单元处理
public interface PostAtomHandler {
	///
	/// 返回处理后的对象
	///
	/// <param name="obj"> 可能是Object, JArray, JObject, JValue，都表示当前处理的对象 </param>
	/// <param name="router"> 当前路由 </param>
	Object handle(Object obj,Router router);
	/**
	 * Receives the handler's own options; handlers that take no options leave this body empty.
	 */
	void setParams(JSONObject params);
	boolean nullable();
}
