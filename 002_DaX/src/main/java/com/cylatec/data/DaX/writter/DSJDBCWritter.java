/*
 * Inserts one database row per routed document over JDBC, leaving the driver class and table
 * creation to subclasses. writeAtomData collects column names and values for the current document.
 * onOneDocTransComplete merges them into the key table, creates the table on first use while
 * createdTable is false, inserts the row, and then clears the collected state.
 */
package com.cylatec.data.DaX.writter;

import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.path.Router;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

public abstract class DSJDBCWritter implements DSWritter{
	protected Connection connection;
	private JDBCConnection jdbcConnection;
	private ArrayList<String> header = new ArrayList<String>();
    public JSONObject oneData = new JSONObject();
    protected boolean createdTable = false;
    protected String tablename = "";
    
	public DSJDBCWritter(JSONObject config)throws Exception {
		Class.forName(getDriverClassName());
		String url =  config.getString("url");
		this.tablename = config.getString("tablename");
		this.connection = DriverManager.getConnection(url);
	}
	@Override
	public void writeAtomData(Hashtable<String, Object> keys, Object data, Router router) {
		// A route with a non-empty target path, or a value that is not a JSONObject, stores the
		// value under the path text. A JSONObject with no route or an empty path is spread into
		// one column per key. Anything else with no route is dropped.
		if(router!=null && (!router.getToPath().toString().equals("") || !(data instanceof JSONObject))) {
			header.add(router.getToPath().toString());
			this.oneData.put(router.getToPath().toString(), data);
		}else if(data instanceof JSONObject) { //没有router时只能写JSONObject
			JSONObject dJsonObject = (JSONObject)data;
			Iterator<String> ikeys = dJsonObject.keySet().iterator();
			String key;
			Object value;
			while(ikeys.hasNext()) {
				key = ikeys.next();
				value = dJsonObject.get(key);
				header.add(key);
				this.oneData.put(key, value);
			}
		}
	}

	@Override
	public void onOneDocTransComplete(Hashtable<String, Object> keys, Router router) {
		try {
			if(keys==null)
				keys = new Hashtable<>();
			for(int i=0;i<header.size();i++) {
				String k = header.get(i);
				Object data = this.oneData.get(k);
				// Hashtable rejects null values, so null fields are skipped and their columns are
				// left out of the insert.
				if(data!=null)
					keys.put(k, this.oneData.get(k));
			}
		    if(!this.createdTable)
		       this.createTable(keys);
		    this.insertOneData(keys);
	    }catch(Exception e) {
	    	e.printStackTrace();
	    }
		// The reset runs even when the insert fails, so one document's columns never carry into
		// the next.
		this.header.clear();
		this.oneData.clear();
	}
	
    /**
     * Builds an insert of the form table(columns) values(...) in the map's key order and binds
     * each value as a string. For example, {name=a, age=3} may give insert into t(name,age) values
     * (?,?) with a and 3 bound. Errors are printed along with the SQL instead of being thrown.
     */
    public void insertOneData(Hashtable<String, Object> values) throws Exception {
		PreparedStatement stmt = null;
		StringBuilder sqlBuilder = new StringBuilder("insert into ");
		// non-null values are bound as parameters
		ArrayList<String> params = new ArrayList<String>();
		try {
			sqlBuilder.append(tablename);
			sqlBuilder.append("(");
			Set<String> keyset = values.keySet();
			String[] keys = new String[values.size()];
			keyset.toArray(keys);
			for (int i = 0; i < keys.length; i++) {
				sqlBuilder.append(columnIdentifier(keys[i]));
				if (i != keys.length - 1) {
					sqlBuilder.append(",");
				}
			}
			sqlBuilder.append(") values (");
			for (int i = 0; i < keys.length; i++) {
				String key = keys[i];
				Object value = values.get(key);
				String valueText = null;
				if (value != null) {
					valueText = value.toString();
				}

				if (valueText != null) {
					sqlBuilder.append("?");
					params.add(valueText);
				} else {
					sqlBuilder.append("NULL");
				}

				if (i != keys.length - 1) {
					sqlBuilder.append(",");
				}
			}
			sqlBuilder.append(")");

			stmt = connection.prepareStatement(sqlBuilder.toString());
			for (int i = 0; i < params.size(); i++) {
				stmt.setString(i + 1, params.get(i));
			}
			stmt.executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
	        System.out.println(sqlBuilder.toString());
		} finally {
			if (stmt != null) {
				stmt.close();
			}
		}
	}

	/**
	 * A name made of a letter followed by up to 127 letters, digits or underscores passes as is.
	 * Any other name is wrapped in the driver's quote string with inner quotes doubled, so my col
	 * becomes "my col". A blank quote string means the driver cannot quote, so the name is
	 * refused.
	 */
	private String columnIdentifier(String name) throws SQLException {
		if (name.matches("[A-Za-z][A-Za-z0-9_]{0,127}")) {
			return name;
		}
		String quote = connection.getMetaData().getIdentifierQuoteString().trim();
		if (quote.isEmpty()) {
			throw new SQLException("Invalid column name: " + name);
		}
		return quote + name.replace(quote, quote + quote) + quote;
	}

	@Override
	public void onAllComplete() {
	}

	@Override
	public void close() {
		try {
		connection.close();
		connection = null;
		} catch (Exception e) {

		}
	}
	public abstract String getDriverClassName();
	public abstract void createTable(Hashtable<String, Object> keys)throws Exception;
	@Override
	public void initialize() {
		
	}
	
	@Override
    public Object getConnection() {
		if(this.jdbcConnection==null) {
            this.jdbcConnection = new JDBCConnection(connection);
		}
        return this.jdbcConnection;
    }

	public void setTablename(String tablename) {
		this.tablename = tablename;
	}
}
