/*
 * Loads ./dsconfig/ds.json once into a lazily created process-wide instance and hands out its
 * datasources section.
 */
package com.cylatec.data.DaX;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;

public class DBConfig {

	private Logger logger = Logger.getLogger(DBConfig.class.getSimpleName());
	private static DBConfig _instance = null;
	private JSONObject dbConf = null;
	
    /**
     * The file is read only on first use; later edits to it are not seen.
     */
    public static DBConfig getInstance() {
		if (_instance == null) {
			_instance = new DBConfig();
		}
		return _instance;
	}
    
    public JSONObject getDbConf() {
		// Returns an empty object when loading failed, instead of null.
		return dbConf == null ? new JSONObject() : dbConf.getJSONObject("datasources");
	}
	
	private DBConfig() {
		try {
			// Any read or parse failure only logs a warning and leaves dbConf null.
			dbConf = JSONObject.parseObject(FileUtils.readFileToString(new File("./dsconfig/ds.json")));
		} catch (Exception e) {
			logger.log(Level.WARNING, "未找到文件: ds.json", e);
		}
	}
	
}
