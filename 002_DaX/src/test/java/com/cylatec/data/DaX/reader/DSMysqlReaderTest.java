/*
 * Checks that the mysql reader runs its sql against a local database and passes each result row
 * on, read back through DSMongoReaderTest.readToCsv.
 */
package com.cylatec.data.DaX.reader;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;

import org.junit.Test;

/**
 * mysql读取: 按sql逐行读出(本机MariaDB, 库和用户由.ci/run建好)
 */
public class DSMysqlReaderTest {

	/**
	 * The one URL serves both the JDBC setup below and the reader's url option; useUnicode and
	 * characterEncoding=utf8 let the Chinese column names and values round-trip.
	 */
	public static final String MYSQL_URL = "jdbc:mysql://127.0.0.1:3306/dax_test?user=dax&password=dax&useUnicode=true&characterEncoding=utf8";

	@Test
	public void readsTheRowsOfItsSql() throws Exception {
		// The table is dropped and recreated on each run so leftover rows cannot change the
		// result.
		try (Connection connection = DriverManager.getConnection(MYSQL_URL); Statement statement = connection.createStatement()) {
			statement.execute("drop table if exists h6_read");
			statement.execute("create table h6_read (编号 int, 姓名 varchar(20))");
			statement.execute("insert into h6_read values (1, '张三'), (2, '李四'), (3, '王五')");
		}
		// The where clause drops row 1, leaving rows 2 and 3 under the header.
		assertEquals(Arrays.asList("编号,姓名", "2,李四", "3,王五"), DSMongoReaderTest.readToCsv("{\"source_type\": \"mysql\", \"url\": \"" + MYSQL_URL + "\","
				+ " \"sql\": \"select 编号, 姓名 from h6_read where 编号 > 1\"}", "编号", "姓名"));
	}
}
