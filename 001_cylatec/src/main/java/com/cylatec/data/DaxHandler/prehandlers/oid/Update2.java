/*
 * Maintenance routines that are each run by hand against MongoDB record collections. copyChangHai
 * copies admission and discharge records from a source Record collection into a target records
 * collection and keeps the source _id as __id. gGroupRecordName derives a groupRecordName from the
 * 住院号 fields embedded in info.text. setExtend and setExtendXY then group records by
 * groupRecordName, pull admission and discharge dates out of info.formattedText, and $set them as
 * an extend subdocument on the group's records. findBy feeds both date finders with records
 * converted to fastjson objects, and formattedText posts text to a remote validation endpoint.
 */
package com.cylatec.data.DaxHandler.prehandlers.oid;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.client.DistinctIterable;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.cylatec.data.DaX.MongodbClient;
import com.cylatec.data.DaX.utils.HttpHelper;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.bson.Document;

public class Update2 {

	public static final String RY_MAPPINGKEY = "57b1e2a433a9c1563e93338b";

	public static final String CY_MAPPINGKEY = "57b1e2a433a9c1563e9333cc";

	/**
	 * Builds an instance that is thrown away, then runs only test(), the static read-timing probe.
	 */
	public static void main(String[] args) {
		try {
			new Update2();
			Update2.test();

			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void test() {
		try {
			// Reads at most 30000 documents and prints a running count, then the elapsed time in
			// whole seconds (integer division); the documents themselves are not used.
			MongodbClient clientUpdate = new MongodbClient("arp_v2-15_dataJob_RA", "dbuser", "records", "<DATAJOB_PASSWORD>",
					"10.47.161.107:27021");
			MongoCollection<Document> msdata = clientUpdate.getCollection("等效_化验更新");
			MongoCursor<Document> iCursor = msdata.find().limit(30000).iterator();
			int conunt = 0;
			long start = System.currentTimeMillis();
			while(iCursor.hasNext()) {
				Document document = iCursor.next();
				System.out.println(conunt++);
			}
			System.out.println("spend time:" + (System.currentTimeMillis() - start)/1000);
		}catch (Exception e) {
			
		}
		
	}

	/**
	 * Works inside the target collection alone. For each distinct groupRecordName among the
	 * hospital's records, it loads the whole group, lets findRCDate2 pick the dates and writes
	 * them to every record of the group. It needs groupRecordName to be set already, as
	 * gGroupRecordName does.
	 */
	public void setExtendXY() throws Exception {
		MongodbClient clientUpdate = new MongodbClient("ddstasks", "tasker", "records", "<TASKER_PASSWORD>", "10.25.232.139:27017");
		MongoCollection<Document> records = clientUpdate.getCollection("records");
		
		Document filter = new Document("hospital", "湘雅医院");

		records.find(filter);
		int count = 0;

		
		DistinctIterable<String> d = records.distinct("groupRecordName", filter, String.class);
		Iterator<String> iterator = d.iterator();
		while ( iterator.hasNext()) {
			String groupRecordName = iterator.next();
			// filter is reused across groups; Document.append replaces the previous
			// groupRecordName entry, so each query carries only the hospital and the current
			// group.
			filter.append("groupRecordName", groupRecordName);
			ArrayList<JSONObject> allRecords = findBy(records, filter);
			Document date = findRCDate2(groupRecordName, allRecords);
			// The ids list is taken out before the $set so that extend holds only date fields; the
			// list then selects, by __id, the records to update.
			ArrayList<String> ids = (ArrayList<String>) date.remove("ids");
			records.updateMany(new Document("__id", new Document("$in", ids)),
					new Document("$set", new Document("extend", date)));
			System.out.println(groupRecordName + "  " + allRecords.size() + "  " + date);
			System.out.println(count++ + "  "
					+ String.format("%dm", Runtime.getRuntime().totalMemory() / 1024 / 1024));
		}

	}

	/**
	 * Reads group names from the precomputed GroupByGroupRecordName collection in the source
	 * database and fetches each group's 入院记录 and 出院记录 records from Record there. It writes the
	 * dates found by findRCDate into the target collection, matching source _id against target
	 * __id as copyChangHai stores it.
	 */
	public void setExtend() throws Exception {
		MongodbClient client = new MongodbClient("pro", "produser", "records", "<PRO_PASSWORD>",
				"10.28.39.36:37019");
		MongoCollection<Document> groupRecordNameCollection = client.getCollection("GroupByGroupRecordName");
		MongoCollection<Document> recordCollection = client.getCollection("Record");
		
		int count = 0;
		MongodbClient clientUpdate = new MongodbClient("ddstasks", "tasker", "records", "<TASKER_PASSWORD>", "10.25.232.139:3717");
		MongoCollection<Document> recordsUpdate = clientUpdate.getCollection("records");
		
		ArrayList<String> recordTypes = new ArrayList<>();
		recordTypes.add("入院记录");
		recordTypes.add("出院记录");
		Document recordType = new Document("$in", recordTypes);
		
		FindIterable<Document> groupRecordNames = groupRecordNameCollection.find();
		/////////////////////////////////////////////////////////////////////////
		Iterator<Document> iterator = groupRecordNames.iterator();
		while (iterator.hasNext()) {
			Document doc = iterator.next();
			String groupRecordName = doc.getString("_id");
			// value must be stored as a double, because getDouble casts; it is only printed.
			double vd = doc.getDouble("value");
			int value = (int) vd;

			Document filter = new Document("groupRecordName", groupRecordName);
			filter.append("recordType", recordType);
			ArrayList<JSONObject> records = findBy(recordCollection, filter);
			Document date = findRCDate(groupRecordName, records);
			ArrayList<String> ids = (ArrayList<String>) date.remove("ids");
			// $set on extend replaces the whole subdocument, so earlier extend fields that are not
			// found again are dropped.
			recordsUpdate.updateMany(new Document("__id", new Document("$in", ids)),
					new Document("$set", new Document("extend", date)));
			System.out.println(groupRecordName + "  " + value + "  " + date);
			System.out.println(count++ + "  "
					+ String.format("%dm", Runtime.getRuntime().totalMemory() / 1024 / 1024));
		}

	}

	/**
	 * Form keys whose value findRCDate accepts as the admission date, matched by exact string
	 * equality through RY_ARRAY.
	 */
	private static String[] RY_TITLES = new String[] { "入院日期", "转入日期", "入院时间", "门（急）诊入院日期", "入院时间Admission Date",
			"入院日期时间", "日期（入院日期）", "住院时间,入院时间（In Time）" };

	/**
	 * Form keys accepted as the discharge date.
	 */
	private static String[] CY_TITLES = new String[] { "出院日期", "转出日期", "出院时间", "出院时间Time of Discharge",
			"出院日期时间", "日期（出院日期）", "出院时间（Out Time）", "转院时间" };

	/**
	 * Form keys accepted as the record's own date; it is stored per record type and used only as a
	 * fallback.
	 */
	private static String[] RQ_TITLES = new String[] { "采史日期", "病史采集日期", "病史采集时间", "记录时间", "记录日期", "日期/时间",
			"记录时间" };

	private static ArrayList<String> RY_ARRAY = new ArrayList<>();
	private static ArrayList<String> CY_ARRAY = new ArrayList<>();
	private static ArrayList<String> RQ_ARRAY = new ArrayList<>();
	static {
		for (int i = 0; i < RY_TITLES.length; i++) {
			RY_ARRAY.add(RY_TITLES[i]);
		}
		for (int i = 0; i < CY_TITLES.length; i++) {
			CY_ARRAY.add(CY_TITLES[i]);
		}
		for (int i = 0; i < RQ_TITLES.length; i++) {
			RQ_ARRAY.add(RQ_TITLES[i]);
		}
	}

	private static final String FORMAT_URL = "http://203.0.113.2:9101/validate";

	private static final String ID_RY = "57b69c17995ed2ec6b4e3ecb";

	private static final String ID_CY = "57b69e85995ed2ec6b4e3ee7";

	/**
	 * Shared formatter for the created_at text written by copyChangHai.
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * Scans each record's info.formattedText items in order and keeps, for each target key, the
	 * first value of at least two characters, so earlier records and earlier items win. The result
	 * holds ids (every record's _id, whether or not it yielded a date) plus 入院时间, 出院时间 and any
	 * change notes.
	 */
	private Document findRCDate(String groupRecordName, ArrayList<JSONObject> records) {
		Document document = new Document();
		ArrayList<String> ids = new ArrayList<>();
		document.append("ids", ids);

		for (JSONObject record : records) {
			ids.add(record.getString("_id"));
			String recordType = record.getString("recordType");
			JSONObject info = record.getJSONObject("info");
			if (info != null) {
				JSONArray formattedText = info.getJSONArray("formattedText");
				if (formattedText != null) {
					for (int i = 0; i < formattedText.size(); i++) {
						JSONObject item = formattedText.getJSONObject(i);
						if (item != null) {
							String value = item.getString("value");
							String key = item.getString("key");
							// Null and one-character values are skipped; a key may appear in more
							// than one list, and each match is handled on its own.
							if (value != null && value.length() >= 2) {
								if (RY_ARRAY.contains(key) && !document.containsKey("入院时间")) {
									document.append("入院时间", value);
								}
								if (CY_ARRAY.contains(key) && !document.containsKey("出院时间")) {
									document.append("出院时间", value);
								}
								// The record-date key depends on the record type: a 入院记录 record
								// with key 记录日期 stores its value under 入院记录时间, and a null
								// recordType gives the key null时间.
								if (RQ_ARRAY.contains(key) && !document.containsKey(recordType + "时间")) {
									document.append(recordType + "时间", value);
								}
							}
						}
					}
				}
			}
		}
		// Fallback: with no explicit admission key, the admission record's own date is used, and
		// changeInfo_入院 notes the substitution.
		if (!document.containsKey("入院时间") && document.containsKey("入院记录时间")) {
			document.append("入院时间", document.get("入院记录时间"));
			document.append("changeInfo_入院", "入院时间未找到，使用记录日期");
		}
		if (!document.containsKey("出院时间") && document.containsKey("出院记录时间")) {
			document.append("出院时间", document.get("出院记录时间"));
			document.append("changeInfo_出院", "出院时间未找到，使用记录日期");
		}
		// The per-type record dates are only intermediates and are dropped here; dates of other
		// record types keep their recordType+时间 key.
		document.remove("入院记录时间");
		document.remove("出院记录时间");

		return document;
	}

	/**
	 * Variant for records already in the target collection. It collects __id values and accepts
	 * only items whose key is exactly 入院时间 or 出院时间, with the first qualifying value winning; no
	 * fallback or change note is added.
	 */
	private Document findRCDate2(String groupRecordName, ArrayList<JSONObject> records) {
		Document document = new Document();
		ArrayList<String> ids = new ArrayList<>();
		document.append("ids", ids);

		for (JSONObject record : records) {
			ids.add(record.getString("__id"));
			JSONObject info = record.getJSONObject("info");
			if (info != null) {
				JSONArray formattedText = info.getJSONArray("formattedText");
				if (formattedText != null) {
					for (int i = 0; i < formattedText.size(); i++) {
						JSONObject item = formattedText.getJSONObject(i);
						if (item != null) {
							String value = item.getString("value");
							if (value != null && value.length() >= 2) {
								String mKey = item.getString("key");
								if (mKey != null) {
									// 入院时间
									if ("入院时间".equals(mKey) && !document.containsKey(mKey)) {
										document.append("入院时间", value);
									}
									// 出院时间
									if ("出院时间".equals(mKey) && !document.containsKey(mKey)) {
										document.append("出院时间", value);
									}
								}
							}
						}
					}
				}
			}
		}

		return document;
	}
	
	/**
	 * Loads every match into memory at once, converting each through its JSON text into a fastjson
	 * object so the date finders can use getJSONObject and getJSONArray; no match gives an empty
	 * list.
	 */
	private ArrayList<JSONObject> findBy(MongoCollection<Document> collection, Document document) {
		ArrayList<JSONObject> arrayList = new ArrayList<>();
		FindIterable<Document> iterable = collection.find(document);
		Iterator<Document> iterator = iterable.iterator();
		while (iterator.hasNext()) {
			Document d = iterator.next();
			arrayList.add(JSONObject.parseObject(d.toJson()));
		}
		return arrayList;
	}

	/**
	 * Sets each of the hospital's records' groupRecordName to the concatenated 住院号 values in
	 * info.text. A record without info throws a NullPointerException, and null or empty text gives
	 * a null groupRecordName.
	 */
	public void gGroupRecordName() throws Exception {
		MongodbClient client = new MongodbClient("ddstasks", "tasker", "records", "<TASKER_PASSWORD>", "10.25.232.139:27017");
		MongoCollection<Document> records = client.getCollection("records");
		FindIterable<Document> all = records.find(new Document("hospital", "湘雅医院"));
		int count = 0;
		Iterator<Document> iterator = all.iterator();
		while (iterator.hasNext()) {
			Document document = iterator.next();
			Document info = (Document) document.get("info");

			String text = info.getString("text");
			String noString = getNo(text);

			Document update = new Document("groupRecordName", noString);
			// The whole fetched document is the filter, so the update applies only while the
			// stored record still equals what was read.
			records.updateOne(document, new Document("$set", update));
			System.out.println(count++ + "  "
					+ String.format("%dm", Runtime.getRuntime().totalMemory() / 1024 / 1024));

		}
	}

	/**
	 * Changes nothing: it counts the hospital's admission and discharge records that have no
	 * extend yet, printing a running count and memory use.
	 */
	public void gGroupRecordNameCH() throws Exception {
		MongodbClient client = new MongodbClient("ddstasks", "tasker", "records", "<TASKER_PASSWORD>", "203.0.113.1:27017");
		MongoCollection<Document> records = client.getCollection("records");
		ArrayList<String> recordTypes = new ArrayList<>();
		recordTypes.add("入院记录");
		recordTypes.add("出院记录");
		Document recordType = new Document("$in", recordTypes);
		Document filter = new Document("hospital", "长海医院");
		filter.append("recordType", recordType);
		filter.append("extend", new Document("$exists", false));
		
		FindIterable<Document> all = records.find(filter);
		int count = 0;
		Iterator<Document> iterator = all.iterator();
		while (iterator.hasNext()) {
			Document document = iterator.next();
			System.out.println(count++ + "  "
					+ String.format("%dm", Runtime.getRuntime().totalMemory() / 1024 / 1024));
		}
		
	}

	/**
	 * Turns each 【【 and 】】 marker into a space; null or empty input gives null.
	 */
	private String replaceText(String text) {
		if (text == null || "".equals(text)) {
			return null;
		}
		return text.replaceAll("【【", " ").replaceAll("】】", " ");
	}

	/**
	 * Walks the 【【key】】value segments and concatenates the values whose key is 住院号. For
	 * 【【A】】x【【住院号】】123, the first pass reads key A and value x (index 5 up to the next 【【 at 6).
	 * The second pass reads 住院号 and 123 up to the end; start then becomes -1 and 123 is returned.
	 * Text without markers gives an empty string, and null or empty text gives null.
	 */
	private String getNo(String text) {
		if (text == null || "".equals(text)) {
			return null;
		}

		String no = "";
		String key = null;
		String value = "";
		int index = 0;
		int start = text.indexOf("【【");
		int end = text.indexOf("】】");
		// sStart marks the next opening marker, which bounds the current value; -1 means the value
		// runs to the end of the text.
		int sStart = text.indexOf("【【", end);
		while (start >= 0 && end > 0) {
			key = text.substring(start + 2, end);
			value = text.substring(end + 2, sStart < 0 ? text.length() : sStart);
			if (key.equals("住院号")) {
				no += value;
			}

			index++;

			start = sStart;
			// Searches from one past the new start so the marker just reached is not found again.
			sStart = text.indexOf("【【", sStart + 1);
			end = text.indexOf("】】", start);

			if (start < 0) {
				break;
			}
		}

		return no;
	}

	/**
	 * Uses the same segment walk as getNo but returns every segment as a Document with its
	 * position index, key and value; null or empty text gives an empty list.
	 */
	private ArrayList<Document> toMap(String text) {
		ArrayList<Document> list = new ArrayList<>();
		if (text == null || "".equals(text)) {
			return list;
		}

		String key = null;
		String value = "";
		int index = 0;
		int start = text.indexOf("【【");
		int end = text.indexOf("】】");
		int sStart = text.indexOf("【【", end);
		while (start >= 0 && end > 0) {
			key = text.substring(start + 2, end);
			value = text.substring(end + 2, sStart < 0 ? text.length() : sStart);
			Document d = new Document("index", index);
			d.put("key", key);
			d.put("value", value);
			list.add(d);

			index++;

			start = sStart;
			sStart = text.indexOf("【【", sStart + 1);
			end = text.indexOf("】】", start);

			if (start < 0) {
				break;
			}
		}

		return list;
	}

	/**
	 * Posts the JSON body {id:[templateId], text} through the shared HttpHelper client and returns
	 * the raw response body; an IOException is printed and yields an empty string.
	 */
	public String formattedText(String templateId, String text) {
		JSONObject body = new JSONObject();
		JSONArray templates = new JSONArray();
		templates.add(templateId);
		body.put("id", templates);
		body.put("text", text);
		RequestBody requestBody = RequestBody.create(HttpHelper.JSONMediaType, body.toJSONString());
		Request request = new Request.Builder().url(FORMAT_URL) // 标检请求地址
				.post(requestBody).build();
		try {
			Response response = HttpHelper.client.newCall(request).execute();
			return response.body().string();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Inserts one copy of every admission and discharge record of the batch from the source Record
	 * collection into the target records collection. Each copy keeps the source _id as __id, which
	 * setExtend later matches. It adds the tag, category and hospital arguments, env test, handled
	 * Done, __v 0, and the current time as created_at.
	 */
	public void copyChangHai(String tag, String batchNo, String category, String hospital) throws Exception {

		MongodbClient client = new MongodbClient("pro", "produser", "records", "<PRO_PASSWORD>",
				"10.27.229.210:37017");

		MongoCollection<Document> recordCollection = client.getCollection("Record");
		Document filter = new Document("batchNo", batchNo);
		ArrayList<String> recordTypes = new ArrayList<>();
		recordTypes.add("入院记录");
		recordTypes.add("出院记录");
		Document recordType = new Document("$in", recordTypes);
		filter.append("recordType", recordType);
		FindIterable<Document> findIterable = recordCollection.find(filter);

		/////////////////////////////////////////////////////////////////////////
		MongodbClient clientUpdate = new MongodbClient("ddstasks", "tasker", "records", "<TASKER_PASSWORD>",
				"10.25.232.139:27017");
		MongoCollection<Document> records = clientUpdate.getCollection("records");

		/////////////////////////////////////////////
		Iterator<Document> iterator = findIterable.iterator();
		while (iterator.hasNext()) {
			Document document = iterator.next();
			
			Document one = new Document("__id", document.get("_id"));
			one.append("batchNo", document.get("batchNo"));
			one.append("patientId", document.get("patientId"));
			one.append("recordType", document.get("recordType"));
			one.append("tag", tag);
			one.append("env", "test");
			one.append("info", document.get("info"));
			one.append("created_at", dateFormat.format(new Date()));
			one.append("handled", "Done");
			one.append("__v", 0);
			one.append("hospital", hospital);
			one.append("category", category);
			records.insertOne(one);
		}
		
		clientUpdate.closeClient();
		client.closeClient();
	}

	

}
