/*
 * Holds one shared OkHttp client and JSON media type, and posts a JSON object to a URL and parses
 * the JSON reply. The test helpers reuse the same client and media type.
 */
package com.cylatec.data.DaX.utils;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * HTTP请求工具
 */
public class HttpHelper {

	/**
	 * The 300 second read timeout lets a call wait for slow server work, and sharing one client
	 * lets all callers reuse its connection pool.
	 */
	public static OkHttpClient client = new OkHttpClient.Builder().connectTimeout(30, TimeUnit.SECONDS)
			.readTimeout(300, TimeUnit.SECONDS).build();

	public static MediaType JSONMediaType = MediaType.parse("application/json; charset=utf-8");

	/**
	 * POST一个JSON, 返回解析后的应答, 网络错误或非2xx状态时抛出异常
	 */
	public static JSONObject Post(String url, JSONObject body) throws IOException {
		RequestBody requestBody = RequestBody.create(JSONMediaType, body.toJSONString());
		Request request = new Request.Builder().url(url).post(requestBody).build();
		try (Response response = client.newCall(request).execute()) {
			// The body is read before the status check so that the error text from the server ends
			// up in the exception message.
			String text = response.body() == null ? "" : response.body().string();
			if (!response.isSuccessful()) {
				throw new IOException("请求失败: " + url + " " + response.code() + " " + text);
			}
			return JSONObject.parseObject(text);
		}
	}
}
