/*
 * Each POST collects the phrases from the query, rereads every sentence from the file or
 * collection, and counts the sentences that contain any phrase, keeping the first size of them as
 * hits.
 */
package stubs.recordsearch;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;

import java.io.DataInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import fi.iki.elonen.NanoHTTPD;
import org.bson.Document;

/**
 * 病历库搜索服务的替身(本机上没有这个服务, 它的地址在./dsconfig/es.json), 只有查询是否词在病历库里用到的一个接口:
 *   POST /record/sentence/_search  {"size": n, "query": ...}  query是text上的短语查询: {"match": {"text": {"query": 词, "type": "phrase"}}},
 *     {"match_phrase": {"text": 词}}, 或把它们放在{"bool": {"should": [...]}}里(任一短语在句子里即算)
 *   答 {"hits": {"total": 含该短语的句子数, "hits": [最多size个句子, 如 {"_id": .., "_source": {"text": 句子}}]}}
 * 每次查询都重新读句子, 逐句看是否含短语. 句子来自一个文件(每行一句), 或MongoDB一个表里各文档的text.
 * 用法: RecordSearchServer 端口 句子文件
 *       RecordSearchServer 端口 mongodb://127.0.0.1:27017 库名 表名
 */
public class RecordSearchServer extends NanoHTTPD {

	private String[] source;
	private MongoClient client;

	/**
	 * @param source 句子文件, 或 MongoDB地址, 库名, 表名
	 */
	public RecordSearchServer(int port, String... source) {
		super("127.0.0.1", port);
		this.source = source;
		if (source.length > 1) {
			client = new MongoClient(new MongoClientURI(source[0]));
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 2 && args.length != 4) {
			System.out.println("用法: RecordSearchServer 端口 句子文件 | RecordSearchServer 端口 mongodb://host:port 库名 表名");
			System.exit(1);
		}
		String[] source = new String[args.length - 1];
		System.arraycopy(args, 1, source, 0, source.length);
		new RecordSearchServer(Integer.parseInt(args[0]), source).start(NanoHTTPD.SOCKET_READ_TIMEOUT, false);
		System.out.println("病历库搜索替身已启动: http://127.0.0.1:" + args[0]);
	}

	@Override
	public void stop() {
		super.stop();
		if (client != null) {
			client.close();
		}
	}

	@Override
	public Response serve(IHTTPSession session) {
		if (!"/record/sentence/_search".equals(session.getUri()) || session.getMethod() != Method.POST) {
			return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found");
		}
		try {
			// 请求体按UTF-8读(不看Content-Type里有没有charset)
			byte[] data = new byte[Integer.parseInt(session.getHeaders().get("content-length"))];
			new DataInputStream(session.getInputStream()).readFully(data);
			JSONObject body = JSONObject.parseObject(new String(data, StandardCharsets.UTF_8));
			List<String> phrases = new ArrayList<String>();
			addPhrases(body.getJSONObject("query"), phrases);
			if (phrases.isEmpty()) {
				// Any other query type, such as term or range, gets a 400 here, while
				// Elasticsearch would run it.
				return error("只认得text上的短语查询: " + body.get("query"));
			}
			int size = body.containsKey("size") ? body.getIntValue("size") : 10;
			int total = 0;
			JSONArray hits = new JSONArray();
			for (String[] sentence : sentences()) {
				for (String phrase : phrases) {
					// This is a raw, case-sensitive substring test on the sentence, not
					// Elasticsearch's analyzed token phrase match, and every hit gets score 1.0
					// rather than a relevance score.
					if (sentence[1].contains(phrase)) {
						if (hits.size() < size) {
							hits.add(new JSONObject().fluentPut("_index", "record").fluentPut("_type", "sentence").fluentPut("_id", sentence[0])
									.fluentPut("_score", 1.0).fluentPut("_source", new JSONObject().fluentPut("text", sentence[1])));
						}
						total++;
						break;
					}
				}
			}
			JSONObject result = new JSONObject();
			result.put("took", 0);
			result.put("timed_out", false);
			result.put("hits", new JSONObject().fluentPut("total", total).fluentPut("max_score", total > 0 ? 1.0 : null).fluentPut("hits", hits));
			return newFixedLengthResponse(Response.Status.OK, "application/json; charset=utf-8", result.toJSONString());
		} catch (Exception e) {
			return error(e.toString());
		}
	}

	private Response error(String reason) {
		JSONObject result = new JSONObject().fluentPut("error", new JSONObject().fluentPut("reason", reason)).fluentPut("status", 400);
		return newFixedLengthResponse(Response.Status.BAD_REQUEST, "application/json; charset=utf-8", result.toJSONString());
	}

	// query里text上的短语: match(type为phrase或不写), match_phrase, 以及bool.should里的这些
	private static void addPhrases(JSONObject query, List<String> phrases) {
		if (query == null) {
			return;
		}
		JSONObject bool = query.getJSONObject("bool");
		if (bool != null && bool.getJSONArray("should") != null) {
			for (int i = 0; i < bool.getJSONArray("should").size(); i++) {
				addPhrases(bool.getJSONArray("should").getJSONObject(i), phrases);
			}
		}
		for (String type : new String[] {"match", "match_phrase"}) {
			JSONObject match = query.getJSONObject(type);
			Object text = match == null ? null : match.get("text");
			if (text instanceof JSONObject) {
				text = ((JSONObject) text).getString("query");
			}
			if (text != null && !text.toString().isEmpty()) {
				phrases.add(text.toString());
			}
		}
	}

	// [编号, 句子]: 文件的行号, 或表里文档的_id
	private List<String[]> sentences() throws Exception {
		List<String[]> sentences = new ArrayList<String[]>();
		if (source.length == 1) {
			List<String> lines = Files.readAllLines(Paths.get(source[0]), StandardCharsets.UTF_8);
			for (int i = 0; i < lines.size(); i++) {
				if (!lines.get(i).trim().isEmpty()) {
					sentences.add(new String[] {String.valueOf(i + 1), lines.get(i)});
				}
			}
		} else {
			for (Document doc : client.getDatabase(source[1]).getCollection(source[2]).find()) {
				if (doc.get("text") != null) {
					sentences.add(new String[] {String.valueOf(doc.get("_id")), doc.get("text").toString()});
				}
			}
		}
		return sentences;
	}
}
