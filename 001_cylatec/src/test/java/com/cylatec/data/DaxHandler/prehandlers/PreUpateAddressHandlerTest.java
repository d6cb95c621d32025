/*
 * Checks the address-update prehandler, which fills a province for each patient read from a Mongo
 * table. It uses a city collection, a local GeocoderServer on the port from
 * ./dsconfig/baidumap.json, and residence text from a second Excel query reader. startGeocoder
 * launches that server once and xlsx builds the input workbooks. The single test seeds Mongo,
 * writes both workbooks, runs the task and reads the output table.
 */
package com.cylatec.data.DaxHandler.prehandlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.TaskServer;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.bson.Document;
import org.junit.Test;

import stubs.geocoder.GeocoderServer;

/**
 * 更新地址: 患者信息的联系地址经AddrParse(城市库)解析省份, 解析不出时问百度地图(本机替身), 都没有时看居留地
 */
public class PreUpateAddressHandlerTest {

	/**
	 * Shared by every test in the JVM and null until startGeocoder runs.
	 */
	private static GeocoderServer geocoder;

	/**
	 * 在./dsconfig/baidumap.json配置的端口上启动百度地图替身, 每个JVM一次
	 */
	public static synchronized void startGeocoder() throws Exception {
		// synchronized together with the null check keeps a second call from starting another
		// server on the same port.
		if (geocoder == null) {
			// Only the port of the configured url is used, so the handler's requests to that url
			// reach this server.
			String url = JSONObject.parseObject(FileUtils.readFileToString(new File("./dsconfig/baidumap.json"), StandardCharsets.UTF_8)).getString("url");
			geocoder = new GeocoderServer(new URL(url).getPort());
			geocoder.start();
		}
	}

	/**
	 * Writes each row as string cells from column A on one sheet; try-with-resources closes the
	 * workbook and stream before the file is returned.
	 */
	private static File xlsx(File dir, String name, String[]... rows) throws Exception {
		File file = new File(dir, name);
		try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
			Sheet sheet = wb.createSheet();
			for (int i = 0; i < rows.length; i++) {
				Row row = sheet.createRow(i);
				for (int j = 0; j < rows[i].length; j++) {
					row.createCell(j).setCellValue(rows[i][j]);
				}
			}
			wb.write(out);
		}
		return file;
	}

	@Test
	public void contactAddressGetsProvinceFromCityDBBaiduMapOrResidence() throws Exception {
		startGeocoder();
		MongoDatabase db = TaskServer.mongo();
		// The city table maps city to province; it has no entry for Beijing, so P2 depends on the
		// geocoder.
		db.getCollection("h1_city").insertMany(Arrays.asList(new Document("name", "长沙市").append("province", "湖南省"),
				new Document("name", "武汉市").append("province", "湖北省"), new Document("name", "广州市").append("province", "广东省")));
		db.getCollection("h1_patients").insertMany(Arrays.asList(new Document("PID", "P1").append("现住址", "未提及"),
				new Document("PID", "P2").append("现住址", "未提及"), new Document("PID", "P3").append("现住址", "湖北"),
				new Document("PID", "P4").append("现住址", "湖北"), new Document("PID", "P5").append("现住址", "未提及"),
				new Document("PID", "P6").append("现住址", "未提及")));
		File dir = TaskServer.tempDir();
		File hispro = xlsx(dir, "hispro.xlsx", new String[] {"PID", "联系地址", "记录时间戳"},
				new String[] {"P1", "湖南省长沙市岳麓区麓山南路", "2020-01-01"}, // 城市库
				new String[] {"P2", "北京朝阳区建国路88号", "2020-01-01"}, // 城市库里没有, 百度地图
				new String[] {"P3", "不详", "2020-01-01"}, new String[] {"P4", "不详", "2020-01-01"}, // 都没有, 居留地
				new String[] {"P5", "湖北省某县某村", "2020-01-01"}); // 百度地图给出城市(武汉市), 再由城市库得省份
		File jjbd = xlsx(dir, "jjbd.xlsx", new String[] {"patientId", "text"},
				new String[] {"P3", "个人史 长期居留地:武汉市 无疫区接触史"}, // 居留地, 与现住址相同不输出
				new String[] {"P4", "个人史 长期居留地:长沙 无疫区接触史"},
				new String[] {"P6", "个人史 长期居留地:广州 无疫区接触史"}); // 患者信息里没有联系地址, 直接看居留地

		// The prehandler config names its own Mongo URL, database and collection for the city
		// lookup, apart from the reader's db_conf.
		TaskServer.runTask("""
				{"taskname": "更新地址", "datasources": {
					"reader": {"source_type": "mongodb", "db_conf": "local", "tablename": "h1_patients",
						"prehandlers": [{"更新地址": {"url": "mongodb://127.0.0.1:27017", "db": "dax", "collection": "h1_city"}}]},
					"query_readers": {
						"hispro": {"source_type": "excel", "filename": "%s"},
						"jjbd": {"source_type": "excel", "filename": "%s"}},
					"writter": {"source_type": "mongodb", "db_conf": "local", "tablename": "h1_address", "write_mode": "insert_new"}},
				"routers": [{"from_path": "$", "to_path": "$"}]}
				""".formatted(hispro.getPath(), jjbd.getPath()));

		MongoCollection<Document> out = db.getCollection("h1_address");
		// The province is written without its 省 suffix, 湖南省 becoming 湖南.
		assertEquals("湖南", out.find(new Document("PID", "P1")).first().getString("联系地址"));
		// P1's province differs from its stored 现住址 of 未提及, so the row is marked 差异.
		assertEquals("差异", out.find(new Document("PID", "P1")).first().getString("是否差异"));
		assertEquals("北京", out.find(new Document("PID", "P2")).first().getString("联系地址"));
		// P3's residence 武汉市 resolves to 湖北, the same as its stored 现住址, so no row is written.
		assertNull(out.find(new Document("PID", "P3")).first());
		assertEquals("湖南", out.find(new Document("PID", "P4")).first().getString("联系地址"));
		assertEquals("湖北", out.find(new Document("PID", "P5")).first().getString("联系地址"));
		assertEquals("广东", out.find(new Document("PID", "P6")).first().getString("联系地址"));
		// Five of the six patients get a row; P3 is the only one left out.
		assertEquals(5, out.countDocuments());
	}
}
