/*
 * Runs a configured SQL query over JDBC. The constructor loads the driver named by the subclass,
 * connects, and counts the rows by wrapping the query in a count subquery. Each nextDocument call
 * then fetches exactly one row with a "limit offset,1" wrapper until that count is reached.
 */
package com.cylatec.data.DaX.reader;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.writter.DSLogWritterAdapter;
import com.cylatec.data.DaX.writter.JDBCConnection;

import java.sql.Connection;
import java.sql.DriverManager;

public abstract class DSJDBCReader extends AbsDSReader {

	protected Connection connection;
	private JDBCConnection jdbcConnection;
	private String sql;
	private int readCount = 0;
	private int totalCount = 0;

	public DSJDBCReader(JSONObject config) throws Exception {
		super(config);
		Class.forName(getDriverClassName());
		String url = config.getString("url");
		this.sql = config.getString("sql");
		connection = DriverManager.getConnection(url);
		jdbcConnection = new JDBCConnection(connection);
		// If the count query returns no row, totalCount stays 0 and nextDocument returns null at
		// once.
		JSONArray countArray = jdbcConnection.excuteSql("select count(*) as count from (" + this.sql + ") as T");
		if (countArray.size() > 0) {
			totalCount = countArray.getJSONObject(0).getIntValue("count");
		}
	}

	public abstract String getDriverClassName();

	@Override
	public JSONObject nextDocument() throws Exception {
		if (readCount < totalCount) {
			// Example: readCount 5 builds "limit 5,1", the sixth row. readCount advances even when
			// that query returns nothing.
			JSONArray array = jdbcConnection.excuteSql("select * from (" + sql + ") as T limit " + readCount + ",1");
			readCount++;
			if (array.size() > 0) {
				return array.getJSONObject(0);
			}
		}
		return null;
	}

	@Override
	public void close() {
		try {
			connection.close();
		} catch (Exception e) {
		}
	}

	@Override
	public long getTotalCount() {
		return totalCount;
	}

	@Override
	public long getReadCount() {
		return readCount;
	}

	@Override
	public void verifyConfig(JSONObject configRoot) {

	}

	@Override
	public boolean isDBTask() {
		return false;
	}

	@Override
	public void setLogDsWritter(DSLogWritterAdapter dsWritter) {

	}

	@Override
	public Object getConnection() {
		// Callers get the JDBCConnection wrapper, not the raw Connection.
		return this.jdbcConnection;
	}
}
