/*
 * Runs one SQL statement on a connection passed in by the caller and returns the rows of any
 * result set as a JSONArray. Each row is an insertion-ordered JSONObject keyed by column label.
 * The connection stays open, and the caller owns it.
 */
package com.cylatec.data.DaX.writter;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * JDBC连接: 执行SQL, 每行返回一个以列标签为键的JSONObject
 */
public class JDBCConnection {

	private Connection connection;

	public JDBCConnection(Connection connection) {
		this.connection = connection;
	}

	public JSONArray excuteSql(String sql) throws SQLException {
		JSONArray rows = new JSONArray();
		try (Statement statement = connection.createStatement()) {
			// Statements that return no result set, such as inserts, updates or DDL, give an empty
			// array.
			if (!statement.execute(sql)) {
				return rows;
			}
			try (ResultSet rs = statement.getResultSet()) {
				ResultSetMetaData meta = rs.getMetaData();
				while (rs.next()) {
					JSONObject row = new JSONObject(true);
					// Columns are 1-based, and labels honour aliases, so "select count(*) as c"
					// yields a row keyed by c.
					for (int i = 1; i <= meta.getColumnCount(); i++) {
						row.put(meta.getColumnLabel(i), rs.getObject(i));
					}
					rows.add(row);
				}
			}
		}
		return rows;
	}
}
