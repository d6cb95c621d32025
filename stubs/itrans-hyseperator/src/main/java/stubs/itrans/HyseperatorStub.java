/*
 * Parses the name-value arguments, reads both data files and runs the filtered, sorted and limited
 * query, then prints only a count line. A missing file or a bad query ends it with an exception,
 * and no confidence results are written anywhere.
 */
package stubs.itrans;

import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.mongodb.client.FindIterable;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bson.Document;

/**
 * 替身: 代替 ./itranslibs/hyseperator/hyseperator.jar, 计算提取正确信心度的外部程序(本工程没有它).
 * ITransHyseperator用 java -jar 启动它, 参数是成对的"名 值": datauri, datadbname, datacollection, [limit],
 * knowledgefile, featurefile, [filterquery], [sortquery].
 * 这里只读这些参数和两个数据文件, 连上MongoDB按filterquery/sortquery/limit读表, 打印处理了什么, 以0退出; 不计算信心度.
 */
public class HyseperatorStub {

	public static void main(String[] args) throws Exception {
		HashMap<String, String> params = new HashMap<String, String>();
		for (int i = 0; i + 1 < args.length; i += 2) {
			params.put(args[i], args[i + 1]);
		}
		List<String> knowledges = Files.readAllLines(Paths.get(params.get("knowledgefile")), StandardCharsets.UTF_8);
		List<String> features = Files.readAllLines(Paths.get(params.get("featurefile")), StandardCharsets.UTF_8);
		// 驱动的日志会进DaX的错误输出, 只留警告
		Logger.getLogger("org.mongodb.driver").setLevel(Level.WARNING);
		// 与引擎的数据源一样, 用户名为空时不认证
		MongoClient client = new MongoClient(new MongoClientURI(params.get("datauri").replace("//:@", "//")));
		try {
			String filter = params.get("filterquery");
			FindIterable<Document> docs = client.getDatabase(params.get("datadbname")).getCollection(params.get("datacollection"))
					.find(filter == null ? new Document() : Document.parse(filter));
			if (params.containsKey("sortquery")) {
				docs.sort(Document.parse(params.get("sortquery")));
			}
			if (params.containsKey("limit")) {
				docs.limit(Integer.parseInt(params.get("limit")));
			}
			int count = 0;
			for (Document doc : docs) {
				count++;
			}
			System.out.println("计算提取正确信心度: 知识" + knowledges.size() + "条, 特征" + features.size() + "个, "
					+ params.get("datadbname") + "." + params.get("datacollection") + "读到" + count + "条");
		} finally {
			client.close();
		}
	}
}
