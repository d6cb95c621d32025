package com.cylatec.data.DaX;

import com.cylatec.data.DaX.ds.mongo.MDBConnection;
import com.mongodb.client.MongoCollection;

import org.bson.Document;

/**
 * MongoDB客户端, 包装MDBConnection
 */
public class MongodbClient {

	private MDBConnection connection = new MDBConnection();

	public MongodbClient(String db, String user, String collection, String password, String host) {
		try {
			connection.connectToDBServer(host, db, collection, user, password);
		} catch (Exception e) {
			throw new RuntimeException("连接MongoDB失败: " + host + "/" + db, e);
		}
	}

	public MongoCollection<Document> getCollection(String name) {
		return connection.getMongoDatabase().getCollection(name);
	}

	public void closeClient() {
		try {
			connection.close();
		} catch (Exception e) {
		}
	}
}
