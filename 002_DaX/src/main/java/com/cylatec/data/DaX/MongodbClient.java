/*
 * Wraps a single MDBConnection opened in the constructor and hands out collections from its
 * database. The system property mongo.ds replaces host, username and password with the named entry
 * from DBConfig, while db and collection stay as passed.
 */
package com.cylatec.data.DaX;

import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.ds.mongo.MDBConnection;
import com.mongodb.client.MongoCollection;

import org.bson.Document;

/**
 * MongoDB客户端, 包装MDBConnection
 */
public class MongodbClient {

	private MDBConnection connection = new MDBConnection();

	public MongodbClient(String db, String user, String collection, String password, String host) {
		// -Dmongo.ds=数据源名: 改用./dsconfig/ds.json里该数据源的host, username, password (库名不变)
		String ds = System.getProperty("mongo.ds");
		if (ds != null) {
			// An unknown data source name fails construction instead of silently using the given
			// host.
			if (!DBConfig.getInstance().getDbConf().containsKey(ds)) {
				throw new RuntimeException("mongo.ds所指定数据源不在配置里: " + ds + ", 必须配置: " + ds + "到数据源文件ds.json!");
			}
			JSONObject dsConf = DBConfig.getInstance().getDbConf().getJSONObject(ds);
			host = dsConf.getString("host");
			user = dsConf.getString("username");
			password = dsConf.getString("password");
		}
		try {
			// connectToDBServer takes its arguments in a different order from this constructor:
			// host, db, collection, user, password.
			connection.connectToDBServer(host, db, collection, user, password);
		} catch (Exception e) {
			// The checked exception is wrapped so constructors can be called without throws
			// clauses.
			throw new RuntimeException("连接MongoDB失败: " + host + "/" + db, e);
		}
	}

	public MongoCollection<Document> getCollection(String name) {
		// Any collection of the connected database can be fetched, not only the one named at
		// construction.
		return connection.getMongoDatabase().getCollection(name);
	}

	public void closeClient() {
		try {
			// Errors on close are swallowed. A second call does nothing, because
			// MDBConnection.close nulls its client.
			connection.close();
		} catch (Exception e) {
		}
	}
}
