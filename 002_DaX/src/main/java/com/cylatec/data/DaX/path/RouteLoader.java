/*
 * Builds one Router per object in the route config array, keeping array order; an error in any
 * entry propagates.
 */
package com.cylatec.data.DaX.path;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;

public class RouteLoader {

	public static ArrayList<Router> loadRouters(JSONArray config) throws Exception {
		ArrayList<Router> results = new ArrayList<Router>();
		for (int i = 0; i < config.size(); i++) {
			results.add(new Router(config.getJSONObject(i)));
		}
		return results;
	}

}
