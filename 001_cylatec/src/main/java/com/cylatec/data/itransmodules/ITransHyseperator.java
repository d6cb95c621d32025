/*
 * Builds the argument string and jar path that the ITransModule base uses to run an external
 * module against a MongoDB source. The "reader" settings in config become a mongodb URI, a
 * database, a fixed "msdata" collection, and an optional limit, filter and sort. Knowledge and
 * feature file paths are resolved under the module directory.
 */
package com.cylatec.data.itransmodules;

import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.itrans.ITransModule;

public class ITransHyseperator extends ITransModule {
	private String libModuleDir = this.findITransModuleDir("hyseperator");
	protected String combineParamString(JSONObject config) {
		StringBuffer params = new StringBuffer();
		String port = "27017";
		JSONObject reader = config.getJSONObject("datasources").getJSONObject("reader");
		if (reader.containsKey("port")) {
			port = reader.getString("port");
		}
		// The default port is appended only when the host has no colon after its first character:
		// "db1" becomes "db1:27017", while "db1:3717" is kept as given.
		params.append("datauri " + "mongodb://" + reader.getString("username") + ":" + reader.getString("password") + "@" + reader.getString("host") + (reader.getString("host").indexOf(":") > 0 ? "" : ":" + port) + " ");
		params.append("datadbname " + reader.getString("dbname") + " ");
		params.append("datacollection " + "msdata" + " ");
		if (reader.containsKey("limit")) {
			params.append("limit " + reader.get("limit").toString() + " ");
		}
		params.append("knowledgefile " + libModuleDir + "knowledges" + " ");
		params.append("featurefile " + libModuleDir + "features" + " ");
		if (reader.containsKey("filterquery")) {
			// Double quotes in the serialized JSON become single quotes, so {"a":1} is passed as
			// {'a':1}.
			params.append("filterquery " + reader.getJSONObject("filterquery").toJSONString().replaceAll("\"", "\'") + " ");
		}
		if (reader.containsKey("sortquery")) {
			params.append("sortquery " + reader.getJSONObject("sortquery").toJSONString().replaceAll("\"", "\'") + " ");
		}
		return params.toString();
	}

	protected String getJarFilepath() {
		return libModuleDir + "hyseperator.jar";
	}

	@Override
	public Object getConnection() {
		return null;
	}
}
