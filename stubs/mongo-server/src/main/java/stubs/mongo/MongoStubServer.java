/*
 * Data lives only in memory, unlike MongoDB, and is lost on exit.
 */
package stubs.mongo;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/**
 * MongoDB替身(本机没有MongoDB服务): 在127.0.0.1上启动mongo-java-server的内存库, 端口默认27017, 可由第一个参数指定
 */
public class MongoStubServer {

	public static void main(String[] args) {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 27017;
		MongoServer server = new MongoServer(new MemoryBackend());
		server.bind("127.0.0.1", port);
		System.out.println("MongoDB替身已启动: 127.0.0.1:" + port);
	}
}
