/*
 * Specializes the JDBC writer for MySQL by supplying the driver class name and creating the table
 * from sample key values; the connection and table name come from DSJDBCWritter.
 */
package com.cylatec.data.DaX.writter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.sql.Statement;
import java.util.Hashtable;
import java.util.Set;

public class DSMysqlWritter extends DSJDBCWritter {

    public DSMysqlWritter(JSONObject config) throws Exception {
        super(config);
    }

	@Override
	public String getDriverClassName() {
		return "com.mysql.jdbc.Driver";
	}

    /**
     * String maps to Text, Double and Float map to float, Integer maps to int, fastjson JSON
     * values map to JSON, and any other type maps to Text.
     */
    private String getMysqlType(String key, Object value){
        if(value instanceof String){
            return " Text";
        }else if(value instanceof Double){
            return " float";
        }else if(value instanceof Float){
            return " float";
        }else if(value instanceof Integer){
            return " int";
        }else if(value instanceof JSON){
            return " JSON";
        }else{
            return " Text";
        }
    }

	@Override
	public void createTable(Hashtable<String, Object> keys) throws Exception {
		Set<String> keyset = keys.keySet();
		String[] ikeys = new String[keys.size()];
		keyset.toArray(ikeys);
		Statement stmt = connection.createStatement();
		StringBuilder sqlBuilder = new StringBuilder("create table if not exists ");
		sqlBuilder.append(tablename);
		sqlBuilder.append(" ( ");
		for(int i = 0; i < ikeys.length; i++){
			sqlBuilder.append(ikeys[i]);
            sqlBuilder.append(getMysqlType(ikeys[i], keys.get(ikeys[i])));
			if(i != ikeys.length - 1)
				sqlBuilder.append(", ");
		}
		sqlBuilder.append(" ) ");
		stmt.executeUpdate(sqlBuilder.toString());
		stmt.close();
	}
}
