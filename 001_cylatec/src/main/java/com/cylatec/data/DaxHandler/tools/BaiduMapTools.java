/*
 * Resolves an address to a city through two Baidu Map web service calls: forward geocoding to
 * coordinates, then reverse geocoding to the administrative division. The URL and key are read
 * once, in the constructor, from ./dsconfig/baidumap.json. When that file is missing both stay
 * null, every lookup fails into the catch, and getCity returns "".
 */
package com.cylatec.data.DaxHandler.tools;

import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.utils.FileHelper;
import com.cylatec.data.DaX.utils.HttpHelper;
import com.cylatec.data.DaX.utils.Log;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 百度地图web服务: 地址解析出坐标, 再由坐标逆解析出所在城市
 * 服务地址和ak配置在./dsconfig/baidumap.json: {"url": "https://api.map.baidu.com", "ak": "..."}
 */
public class BaiduMapTools {

	private String mUrl;
	private String mAk;

	public BaiduMapTools() {
		JSONObject settings = JSONObject.parseObject(FileHelper.ReadStringFromPath("./dsconfig/baidumap.json"));
		if (settings == null) {
			Log.w("未找到文件: baidumap.json");
			return;
		}
		mUrl = settings.getString("url");
		mAk = settings.getString("ak");
	}

	/**
	 * 获取地址所在的城市(直辖市等为省级名称), 找不到时返回空串
	 * @param address
	 * @return
	 */
	public String getCity(String address) {
		try {
			// 地址解析: 地址 -> 坐标
			JSONObject geo = get(HttpUrl.parse(mUrl + "/geocoding/v3/").newBuilder()
					.addQueryParameter("address", address).addQueryParameter("output", "json")
					.addQueryParameter("ak", mAk).build());
			// A non-zero status from either call means no result, so getCity returns "" without
			// raising an error.
			if (geo.getIntValue("status") != 0) {
				return "";
			}
			JSONObject location = geo.getJSONObject("result").getJSONObject("location");
			// 逆地址解析: 坐标 -> 行政区划
			JSONObject reverse = get(HttpUrl.parse(mUrl + "/reverse_geocoding/v3/").newBuilder()
					.addQueryParameter("location", location.getString("lat") + "," + location.getString("lng"))
					.addQueryParameter("output", "json").addQueryParameter("ak", mAk).build());
			if (reverse.getIntValue("status") != 0) {
				return "";
			}
			JSONObject component = reverse.getJSONObject("result").getJSONObject("addressComponent");
			String city = component.getString("city");
			// 省直辖县级市没有city, 取省份
			if (HQTools.isEmpty(city)) {
				city = component.getString("province");
			}
			return city == null ? "" : city;
		} catch (Exception e) {
			Log.w("百度地图获取城市失败: " + address + ", " + e);
			return "";
		}
	}

	private JSONObject get(HttpUrl url) throws Exception {
		Request request = new Request.Builder().url(url).get().build();
		// try-with-resources closes the response and frees its connection; a failed request or a
		// body that is not JSON goes up to the catch in getCity.
		try (Response response = HttpHelper.client.newCall(request).execute()) {
			return JSONObject.parseObject(response.body().string());
		}
	}
}
