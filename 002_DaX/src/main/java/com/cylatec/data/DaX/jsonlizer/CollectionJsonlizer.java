/*
 * Converts an object to a fastjson JSONObject by casting the result of JSONObject.toJSON.
 */
package com.cylatec.data.DaX.jsonlizer;

import com.alibaba.fastjson.JSONObject;

public class CollectionJsonlizer {
	
	public static JSONObject toJSONObject(Object object) {
		return (JSONObject) JSONObject.toJSON(object);
	}

}
