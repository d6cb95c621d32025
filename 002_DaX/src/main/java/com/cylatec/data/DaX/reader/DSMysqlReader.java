/*
 * Supplies the MySQL JDBC driver class name to the generic JDBC reader.
 */
package com.cylatec.data.DaX.reader;

import com.alibaba.fastjson.JSONObject;

public class DSMysqlReader extends DSJDBCReader {

	public DSMysqlReader(JSONObject config) throws Exception {
		super(config);
	}

	@Override
	public String getDriverClassName() {
		return "com.mysql.jdbc.Driver";
	}
}
