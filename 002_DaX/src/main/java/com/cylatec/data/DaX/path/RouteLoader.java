package com.cylatec.data.DaX.path;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;

public class RouteLoader {

	public static ArrayList<Router> loadRouters(JSONArray config) throws Exception {
		ArrayList<Router> results = new ArrayList<Router>();
		JSONArray jsonRouters = config;
		for (int i = 0; i < jsonRouters.size(); i++) {
			results.add(new Router(jsonRouters.getJSONObject(i)));
		}
		return results;
	}

}
