/*
 * Geocoding checks both names of every table entry and keeps the entry found earliest in the
 * address, so "湖南长沙" gives 长沙's coordinates through 湖南 at index 0. Unlike Baidu, precise,
 * confidence and level are fixed values rather than scored for the address.
 */
package stubs.geocoder;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import fi.iki.elonen.NanoHTTPD;

/**
 * 百度地图web服务的替身(本机上没有百度地图服务), 只有BaiduMapTools用到的两个接口:
 *   GET /geocoding/v3/?address=..&output=json&ak=..          地址解析: 找出地址里提到的城市或省份, 返回其城市中心坐标
 *   GET /reverse_geocoding/v3/?location=纬度,经度&output=json&ak=..  逆地址解析: 返回离坐标最近的城市的省份和城市
 * 城市表是各省级行政区及其省会(首府)的中心坐标. 用法: GeocoderServer [端口, 默认18091]
 */
public class GeocoderServer extends NanoHTTPD {

	// 省份, 城市, 经度, 纬度
	private static final Object[][] CITIES = {
			{"北京市", "北京市", 116.41, 39.92}, {"天津市", "天津市", 117.21, 39.09},
			{"上海市", "上海市", 121.48, 31.24}, {"重庆市", "重庆市", 106.56, 29.57},
			{"河北省", "石家庄市", 114.52, 38.05}, {"山西省", "太原市", 112.56, 37.88},
			{"辽宁省", "沈阳市", 123.44, 41.81}, {"吉林省", "长春市", 125.33, 43.82},
			{"黑龙江省", "哈尔滨市", 126.54, 45.81}, {"江苏省", "南京市", 118.80, 32.06},
			{"浙江省", "杭州市", 120.16, 30.28}, {"安徽省", "合肥市", 117.24, 31.83},
			{"福建省", "福州市", 119.30, 26.08}, {"江西省", "南昌市", 115.86, 28.69},
			{"山东省", "济南市", 117.00, 36.66}, {"河南省", "郑州市", 113.63, 34.75},
			{"湖北省", "武汉市", 114.31, 30.60}, {"湖南省", "长沙市", 112.94, 28.23},
			{"广东省", "广州市", 113.27, 23.14}, {"海南省", "海口市", 110.20, 20.05},
			{"四川省", "成都市", 104.07, 30.58}, {"贵州省", "贵阳市", 106.63, 26.65},
			{"云南省", "昆明市", 102.83, 24.88}, {"陕西省", "西安市", 108.95, 34.27},
			{"甘肃省", "兰州市", 103.84, 36.06}, {"青海省", "西宁市", 101.78, 36.62},
			{"台湾省", "台北市", 121.52, 25.05}, {"内蒙古自治区", "呼和浩特市", 111.75, 40.84},
			{"广西壮族自治区", "南宁市", 108.37, 22.82}, {"西藏自治区", "拉萨市", 91.12, 29.65},
			{"宁夏回族自治区", "银川市", 106.23, 38.49}, {"新疆维吾尔自治区", "乌鲁木齐市", 87.62, 43.83},
			{"香港特别行政区", "香港特别行政区", 114.17, 22.28}, {"澳门特别行政区", "澳门特别行政区", 113.55, 22.20}
	};

	private static final String[] SUFFIXES = {"特别行政区", "维吾尔自治区", "壮族自治区", "回族自治区", "自治区", "省", "市"};

	public GeocoderServer(int port) {
		super("127.0.0.1", port);
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18091;
		new GeocoderServer(port).start(NanoHTTPD.SOCKET_READ_TIMEOUT, false);
		System.out.println("百度地图替身已启动: http://127.0.0.1:" + port);
	}

	@Override
	public Response serve(IHTTPSession session) {
		Map<String, String> params = session.getParms();
		JSONObject result = new JSONObject();
		// Any non-empty ak passes here, whereas Baidu rejects keys it does not know.
		if (params.get("ak") == null || params.get("ak").isEmpty()) {
			result.put("status", 101);
			result.put("message", "AK参数不存在");
		} else if (session.getUri().startsWith("/geocoding/v3")) {
			geocoding(params.get("address"), result);
		} else if (session.getUri().startsWith("/reverse_geocoding/v3")) {
			reverseGeocoding(params.get("location"), result);
		} else {
			return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found");
		}
		return newFixedLengthResponse(Response.Status.OK, "application/json; charset=utf-8", result.toJSONString());
	}

	// 地址里最先提到的城市或省份(全称或简称)
	private void geocoding(String address, JSONObject result) {
		Object[] found = null;
		int foundAt = Integer.MAX_VALUE;
		for (Object[] city : CITIES) {
			for (int i = 0; i < 2; i++) {
				int at = address.indexOf(shortName((String) city[i]));
				if (at > -1 && at < foundAt) {
					found = city;
					foundAt = at;
				}
			}
		}
		if (found == null) {
			result.put("status", 1);
			result.put("msg", "Internal Service Error:无相关结果");
			return;
		}
		JSONObject location = new JSONObject();
		location.put("lng", found[2]);
		location.put("lat", found[3]);
		JSONObject res = new JSONObject();
		res.put("location", location);
		res.put("precise", 0);
		res.put("confidence", 20);
		res.put("level", "城市");
		result.put("status", 0);
		result.put("result", res);
	}

	// 离坐标最近的城市
	private void reverseGeocoding(String location, JSONObject result) {
		String[] latLng = location.split(",");
		double lat = Double.parseDouble(latLng[0].trim());
		double lng = Double.parseDouble(latLng[1].trim());
		Object[] nearest = null;
		double min = Double.MAX_VALUE;
		for (Object[] city : CITIES) {
			// The squared difference in degrees over the 34 entries always picks a provincial
			// capital and leaves district empty, where Baidu resolves the actual place.
			double d = Math.pow((Double) city[2] - lng, 2) + Math.pow((Double) city[3] - lat, 2);
			if (d < min) {
				min = d;
				nearest = city;
			}
		}
		JSONObject component = new JSONObject();
		component.put("country", "中国");
		component.put("province", nearest[0]);
		component.put("city", nearest[1]);
		component.put("district", "");
		JSONObject loc = new JSONObject();
		loc.put("lng", lng);
		loc.put("lat", lat);
		JSONObject res = new JSONObject();
		res.put("location", loc);
		res.put("formatted_address", nearest[0].equals(nearest[1]) ? nearest[1] : "" + nearest[0] + nearest[1]);
		res.put("addressComponent", component);
		result.put("status", 0);
		result.put("result", res);
	}

	// 去掉后缀的简称, 如湖南省->湖南, 长沙市->长沙
	private static String shortName(String name) {
		for (String suffix : SUFFIXES) {
			if (name.endsWith(suffix) && name.length() - suffix.length() >= 2) {
				return name.substring(0, name.length() - suffix.length());
			}
		}
		return name;
	}
}
