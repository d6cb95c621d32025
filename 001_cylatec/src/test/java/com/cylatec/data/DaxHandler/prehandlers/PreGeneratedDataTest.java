/*
 * Shares MONGO_WRITTER and values with the other prehandler tests: tasks read a CSV or JSON files,
 * run one generating prehandler and write whole documents to Mongo, and values reads one path back
 * from each stored document. The tests cover record-date selection by record type and the
 * splitting of address entries into province, city and district.
 */
package com.cylatec.data.DaxHandler.prehandlers;

import static org.junit.Assert.assertEquals;

import com.cylatec.data.DaX.TaskServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.bson.Document;
import org.junit.Test;

/**
 * 生成实体记录时间、选择省市区地址: 通过服务提交任务, 处理后的文档整条写进mongodb
 */
public class PreGeneratedDataTest {

	/**
	 * The fragment closes the datasources object and the root. Its single %s is the table name, so
	 * callers pass the reader's filename first and the table second.
	 */
	static final String MONGO_WRITTER = "\"writter\": {\"source_type\": \"mongodb\", \"db_conf\": \"local\", \"tablename\": \"%s\", \"write_mode\": \"insert_new\"}},"
			+ "\"routers\": [{\"from_path\": \"$\", \"to_path\": \"$\"}]}";

	/** 写出的各文档在path上的值 */
	static ArrayList<Object> values(String table, String... path) throws Exception {
		// Walks the keys from each document; a missing key yields null for the rest of the path. A
		// non-Document in the middle throws ClassCastException.
		ArrayList<Object> values = new ArrayList<Object>();
		for (Document doc : TaskServer.mongo().getCollection(table).find()) {
			Object value = doc;
			for (String key : path) {
				value = value == null ? null : ((Document) value).get(key);
			}
			values.add(value);
		}
		return values;
	}

	@Test
	public void retrieveRecordDateByRecordType() throws Exception {
		File in = new File(TaskServer.tempDir(), "records.csv");
		FileUtils.writeStringToFile(in, "编号,recordType,格式化_入院日期,格式化_出院日期\n"
				+ "1,出院记录,2020-01-01,2020-01-10\n"
				+ "2,死亡记录,2020-02-01,未提及\n"
				+ "3,入院记录,2020-03-01,2020-03-09\n"
				+ "4,入院记录,,2020-04-09\n"
				+ "5,入院记录,,\n", StandardCharsets.UTF_8);
		TaskServer.runTask(("{\"taskname\": \"生成实体记录时间\", \"datasources\": {"
				+ "\"reader\": {\"source_type\": \"csv\", \"filename\": \"%s\", \"charset\": \"UTF-8\", \"prehandlers\": [\"生成实体记录时间\"]},"
				+ MONGO_WRITTER).formatted(in.getPath(), "h2_record_date"));

		// Discharge records take 出院日期, and the other types take 入院日期. Row 4 has no 入院日期 and falls
		// back to 出院日期 2020-04-09; row 5 has neither and gets null.
		assertEquals(Arrays.asList("2020-01-10", "2020-02-01", "2020-03-01", "2020-04-09", null), values("h2_record_date", "生成_记录日期"));
	}

	@Test
	public void selectAddressSplitsProvinceCityDistrict() throws Exception {
		File dir = TaskServer.tempDir();
		// The first 出生地 entry is empty and the second is used. 住址 reports as 现住址, and there is no
		// 籍贯 entry at all.
		FileUtils.writeStringToFile(new File(dir, "r1.json"), """
				{"RID": "R1", "基本信息": [
					{"基本信息": "出生地", "基本信息内容": ""},
					{"基本信息": "出生地", "基本信息内容": "湖南长沙市岳麓区"},
					{"基本信息": "住址", "基本信息内容": "广西壮族自治区南宁市青秀区"},
					{"基本信息": "姓名", "基本信息内容": "张三"}]}
				""", StandardCharsets.UTF_8);
		TaskServer.runTask(("{\"taskname\": \"选择省市区地址\", \"datasources\": {"
				+ "\"reader\": {\"source_type\": \"json_files\", \"filedir\": \"%s\", \"prehandlers\": [\"选择省市区地址\"]},"
				+ MONGO_WRITTER).formatted(dir.getPath(), "h2_select_address"));

		@SuppressWarnings("unchecked")
		ArrayList<Document> types = (ArrayList<Document>) values("h2_select_address", "生成_地址类型").get(0);
		// 湖南 is completed to 湖南省, and 实体 points back to the source entry, whose original text ends
		// the string.
		assertEquals("出生地 湖南省 长沙市 岳麓区 湖南长沙市岳麓区", address(types.get(0)));
		assertEquals("现住址 广西壮族自治区 南宁市 青秀区 广西壮族自治区南宁市青秀区", address(types.get(1)));
		// 籍贯 has no source entry, so address adds no 实体 text and the province, city and district
		// are null.
		assertEquals("籍贯 null null null", address(types.get(2)));
	}

	/**
	 * 地址值 holds the province, followed by 市, 区 and, when present, the source entry's 基本信息内容.
	 */
	private static String address(Document type) {
		String text = type.getString("地址类型") + " " + type.get("地址值") + " " + type.get("市") + " " + type.get("区");
		Document node = (Document) type.get("实体");
		return node == null ? text : text + " " + node.get("基本信息内容");
	}
}
