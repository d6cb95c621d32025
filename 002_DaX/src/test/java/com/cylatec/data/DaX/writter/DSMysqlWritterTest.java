/*
 * Checks the MySQL writer end to end through TaskServer.runTask: a debug reader feeds two
 * documents, the router with empty from_path and to_path passes each one whole, and the query
 * reads the rows back ordered by 编号. Dropping h6_write first forces the writer to create the table
 * itself.
 */
package com.cylatec.data.DaX.writter;

import static org.junit.Assert.assertEquals;

import com.cylatec.data.DaX.TaskServer;
import com.cylatec.data.DaX.reader.DSMysqlReaderTest;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * mysql写入: 按第一个文档建表, 每个文档插入一行
 */
public class DSMysqlWritterTest {

	@Test
	public void createsTheTableAndInsertsEachDoc() throws Exception {
		try (Connection connection = DriverManager.getConnection(DSMysqlReaderTest.MYSQL_URL); Statement statement = connection.createStatement()) {
			statement.execute("drop table if exists h6_write");
			TaskServer.runTask("{\"datasources\": {\"reader\": {\"source_type\": \"debug\", \"debug_doc\": [{\"编号\": 1, \"姓名\": \"张三\", \"分数\": 9.5}, {\"编号\": 2, \"姓名\": \"李四\"}]},"
					+ " \"writter\": {\"source_type\": \"mysql\", \"url\": \"" + DSMysqlReaderTest.MYSQL_URL + "\", \"tablename\": \"h6_write\"}},"
					+ " \"routers\": [{\"from_path\": \"\", \"to_path\": \"\"}]}");
			List<String> rows = new ArrayList<>();
			try (ResultSet rs = statement.executeQuery("select 编号, 姓名, 分数 from h6_write order by 编号")) {
				while (rs.next()) {
					// An int plus a String concatenates, so the first row becomes "1张三9.5";
					// getString returns null for the second row's absent 分数, and that concatenates
					// as "null".
					rows.add(rs.getInt(1) + rs.getString(2) + rs.getString(3));
				}
			}
			assertEquals(Arrays.asList("1张三9.5", "2李四null"), rows);
		}
	}
}
