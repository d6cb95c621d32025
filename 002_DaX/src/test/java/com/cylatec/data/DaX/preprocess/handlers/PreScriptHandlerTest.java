/*
 * Seeds two documents in the in-memory MongoDB and a log table in MySQL at
 * DSMysqlReaderTest.MYSQL_URL. It then runs a task whose script prehandler receives the document,
 * the reader's Mongo database and the writter's JDBCConnection, and reads back the rows the mysql
 * writter stored.
 */
package com.cylatec.data.DaX.preprocess.handlers;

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

import org.bson.Document;
import org.junit.Test;

/**
 * script预处理: 脚本拿到读取器的连接(mongodb库)和写入器的连接(mysql的JDBCConnection)
 */
public class PreScriptHandlerTest {

	@Test
	public void scriptUsesTheReaderAndWritterConnections() throws Exception {
		TaskServer.mongo().getCollection("h6_script_in").insertMany(Arrays.asList(new Document("n", 1), new Document("n", 2)));
		try (Connection connection = DriverManager.getConnection(DSMysqlReaderTest.MYSQL_URL); Statement statement = connection.createStatement()) {
			// Both tables are dropped first so rows from earlier runs cannot change the counts.
			statement.execute("drop table if exists h6_script_out");
			statement.execute("drop table if exists h6_script_log");
			statement.execute("create table h6_script_log (n int)");
			// For each document the script stores the collection size (2) in 表内, inserts the
			// document's n into the log table, and then stores the log row count, read from column
			// label c, in 日志数.
			String script = "function(doc, rdb, wconn) { doc.put('表内', rdb.getCollection('h6_script_in').count());"
					+ " wconn.excuteSql('insert into h6_script_log values (' + doc.get('n') + ')');"
					+ " doc.put('日志数', wconn.excuteSql('select count(*) as c from h6_script_log').getJSONObject(0).get('c')); }";
			TaskServer.runTask("{\"datasources\": {\"reader\": {\"source_type\": \"mongodb\", \"db_conf\": \"local\", \"tablename\": \"h6_script_in\","
					+ " \"prehandlers\": [{\"script\": {\"function\": \"" + script + "\"}}]},"
					+ " \"writter\": {\"source_type\": \"mysql\", \"url\": \"" + DSMysqlReaderTest.MYSQL_URL + "\", \"tablename\": \"h6_script_out\"}},"
					+ " \"routers\": [{\"from_path\": \"n\", \"to_path\": \"n\"}, {\"from_path\": \"表内\", \"to_path\": \"表内\"}, {\"from_path\": \"日志数\", \"to_path\": \"日志数\"}]}");
			List<String> rows = new ArrayList<>();
			try (ResultSet rs = statement.executeQuery("select n, 表内, 日志数 from h6_script_out order by n")) {
				while (rs.next()) {
					rows.add(rs.getString(1) + "," + rs.getString(2) + "," + rs.getString(3));
				}
			}
			// Traced in order: the document with n=1 sees one log row, giving "1,2,1", and n=2
			// sees two, giving "2,2,2".
			assertEquals(Arrays.asList("1,2,1", "2,2,2"), rows);
		}
	}
}
