/*
 * Builds the argument string and jar path for an external medicine module. The module reads a
 * "drugs" data file and writes to a fixed collection in the reader's MongoDB database.
 */
package com.cylatec.data.itransmodules;

import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.itrans.ITransModule;

import java.io.File;

public class ITransMedicine extends ITransModule {
	private final String libModuleDir;
	/**
	 * Uses the first of two relative directories that exists. If neither exists, construction
	 * throws, so no instance ever has a null libModuleDir.
	 */
	public ITransMedicine(){
		if (new File("./itranslibs/medicine/").exists()) {
			libModuleDir = "./itranslibs/medicine/";
		}
		else {
			if (new File("../DaX/itranslibs/medicine/").exists()) 
				libModuleDir = "../DaX/itranslibs/medicine/";
			else throw new RuntimeException("未找到./itranslibs/medicine/目录, 文件夹不存在!");
		}
	}
	protected String combineParamString(JSONObject config) {
		StringBuffer params = new StringBuffer();
		params.append("datafile " + libModuleDir + "drugs"  + " ");
		params.append("collectionname " + "实体_用药"  + " ");
		JSONObject reader = config.getJSONObject("datasources").getJSONObject("reader");
		params.append("dbname " + reader.getString("dbname") + " "); 
		String port = "27017";
		if (reader.containsKey("port")) {
			port = reader.getString("port");
		}
		String appendPort = ":" + port;
		if (reader.getString("host").indexOf(":") > 0) {
			appendPort = "";
		}
		// This argument has no trailing space, unlike the others, so anything appended after it
		// would be glued onto the URI. authSource is set to the reader's dbname.
		params.append("mongo " + "mongodb://" + reader.getString("username") + ":" + reader.getString("password") + "@" + reader.getString("host") + appendPort + "/" + "?authSource=" + reader.getString("dbname"));
		return params.toString();
	}

	@Override
	protected String getJarFilepath() {
		return libModuleDir + "medicine.jar";
	}

	@Override
	public Object getConnection() {
		return null;
	}

}
