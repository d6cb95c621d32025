/*
 * Writes a four-row address CSV and starts the geocoding server from PreUpateAddressHandlerTest.
 * It then runs the 导出城市 prehandler and reads the 城市 and 省份 fields back through the helpers in
 * PreGeneratedDataTest.
 */
package com.cylatec.data.DaxHandler.prehandlers;

import static org.junit.Assert.assertEquals;

import com.cylatec.data.DaX.TaskServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/**
 * 导出城市: 通过百度地图替身查地址所在城市, 省级名称同时写省份
 */
public class PreExportCityHandlerTest {

	@Test
	public void exportsCityOfAddress() throws Exception {
		// The geocoder must be listening before runTask, because the handler queries it for each
		// row.
		PreUpateAddressHandlerTest.startGeocoder();
		File in = new File(TaskServer.tempDir(), "in.csv");
		// The rows cover a province-level address, a direct-controlled city, an empty address and
		// one that cannot be resolved.
		FileUtils.writeStringToFile(in, "编号,联系地址\n1,湖南省长沙市岳麓区\n2,北京市朝阳区\n3,\n4,火星基地\n", StandardCharsets.UTF_8);
		// MONGO_WRITTER closes datasources and adds the routers. Its %s takes the second argument,
		// the collection name.
		TaskServer.runTask(("{\"taskname\": \"导出城市\", \"datasources\": {"
				+ "\"reader\": {\"source_type\": \"csv\", \"filename\": \"%s\", \"charset\": \"UTF-8\", \"prehandlers\": [\"导出城市\"]},"
				+ PreGeneratedDataTest.MONGO_WRITTER).formatted(in.getPath(), "h2_export_city"));

		// Empty and unresolvable addresses both give 未提及. The list order relies on find returning
		// documents in insertion order.
		assertEquals(Arrays.asList("长沙市", "北京市", "未提及", "未提及"), PreGeneratedDataTest.values("h2_export_city", "城市"));
		assertEquals(Arrays.asList(null, "北京市", null, null), PreGeneratedDataTest.values("h2_export_city", "省份"));
	}
}
