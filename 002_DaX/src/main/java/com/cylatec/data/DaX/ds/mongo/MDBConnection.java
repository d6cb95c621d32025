/*
 * Holds one MongoClient and the database, plus an optional collection, chosen when
 * connectToDBServer runs. Until then, and after close, the getters return null or stale objects.
 * reconnect rebuilds the database and collection handles from the names stored at connect time.
 */
package com.cylatec.data.DaX.ds.mongo;

import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import org.bson.Document;

/**
 * MongoDB连接: 一个库里的一个表
 */
public class MDBConnection {

	private MongoClient mongoClient;
	private MongoDatabase mongoDatabase;
	private MongoCollection<Document> dbCollection;
	private String dbname;
	private String tablename;

	public MDBConnection() {
	}

	/**
	 * @param host 形如 h:port
	 */
	public void connectToDBServer(String host, String dbname, String tablename, String username, String password) throws Exception {
		this.dbname = dbname;
		this.tablename = tablename;
		String[] hostPort = host.split(":");
		ServerAddress address = hostPort.length > 1 ? new ServerAddress(hostPort[0], Integer.parseInt(hostPort[1].trim())) : new ServerAddress(hostPort[0]);
		MongoClientOptions options = MongoClientOptions.builder().build();
		// A credential is built only for a non-empty username, authenticated against dbname
		// itself. A null password becomes an empty char array.
		if (username != null && !username.isEmpty()) {
			MongoCredential credential = MongoCredential.createCredential(username, dbname, password == null ? new char[0] : password.toCharArray());
			mongoClient = new MongoClient(address, credential, options);
		} else {
			mongoClient = new MongoClient(address, options);
		}
		// Fills mongoDatabase and dbCollection, so connect must finish before any getter is used.
		reconnect();
	}

	public MongoCollection<Document> getDbCollection() {
		return dbCollection;
	}

	public MongoDatabase getMongoDatabase() {
		return mongoDatabase;
	}

	//返回的是数据库
	public MongoDatabase getMongoDBClient() {
		// Returns the same object as getMongoDatabase.
		return mongoDatabase;
	}

	/**
	 * 重新取得库和表, 原来取得的表仍然可用
	 */
	public void reconnect() {
		// Requires an open client; after close, mongoClient is null.
		mongoDatabase = mongoClient.getDatabase(dbname);
		// With an empty or null tablename, dbCollection keeps its previous value, which is null on
		// the first connect.
		if (tablename != null && !tablename.isEmpty()) {
			dbCollection = mongoDatabase.getCollection(tablename);
		}
	}

	public void close() throws Exception {
		if (mongoClient != null) {
			mongoClient.close();
			// Nulling the field makes a repeated close a no-op.
			mongoClient = null;
		}
	}
}
