/*
 * Counts the documents in the named collection, uses the drug file only for its line count, and
 * prints one line without comparing any names.
 */
package stubs.itrans;

import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 替身: 代替 ./itranslibs/medicine/medicine.jar, 查找相似药物名称的外部程序(本工程没有它).
 * ITransMedicine用 java -jar 启动它, 参数是成对的"名 值": datafile, collectionname, dbname, mongo.
 * 这里只读这些参数和药名文件, 连上MongoDB读表, 打印处理了什么, 以0退出; 不找相似药名.
 */
public class MedicineStub {

	public static void main(String[] args) throws Exception {
		HashMap<String, String> params = new HashMap<String, String>();
		for (int i = 0; i + 1 < args.length; i += 2) {
			params.put(args[i], args[i + 1]);
		}
		List<String> drugs = Files.readAllLines(Paths.get(params.get("datafile")), StandardCharsets.UTF_8);
		// 驱动的日志会进DaX的错误输出, 只留警告
		Logger.getLogger("org.mongodb.driver").setLevel(Level.WARNING);
		// 与引擎的数据源一样, 用户名为空时不认证
		MongoClient client = new MongoClient(new MongoClientURI(params.get("mongo").replace("//:@", "//")));
		try {
			long count = client.getDatabase(params.get("dbname")).getCollection(params.get("collectionname")).countDocuments();
			System.out.println("查找相似药物名称: 药名" + drugs.size() + "个, " + params.get("dbname") + "." + params.get("collectionname") + "读到" + count + "条");
		} finally {
			client.close();
		}
	}
}
