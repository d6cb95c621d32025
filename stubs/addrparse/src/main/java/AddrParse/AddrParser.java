/*
 * Loads every region that has both name and province from MongoDB once, in the constructor,
 * storing suffix-stripped names; getProvince then matches those names as substrings of the
 * address.
 */
package AddrParse;

import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;

import java.util.ArrayList;

import org.bson.Document;

/**
 * AddrParse地址解析jar(AddrParse.AddrParser)的替身, 原jar无处可得, 只有PreUpateAddressHandler用到的成员.
 * 从MongoDB的城市库装载地区, 每个文档一个地区: {"name": "长沙市", "province": "湖南省"},
 * 地址里提到哪些地区(全称或去掉市、县、区等后缀的名字), 就取这些地区所属省份的简称.
 */
public class AddrParser {

	private static final String[] SUFFIXES = {"特别行政区", "维吾尔自治区", "壮族自治区", "回族自治区", "自治区", "自治州", "地区", "省", "市", "县", "区", "盟"};

	// {地区名(去后缀), 省份简称}, 同名地区可属不同省份
	private ArrayList<String[]> mRegions = new ArrayList<String[]>();

	/**
	 * @param mongoUrl 如mongodb://127.0.0.1:27017
	 * @param db
	 * @param collection 城市库
	 */
	public AddrParser(String mongoUrl, String db, String collection) {
		MongoClient client = new MongoClient(new MongoClientURI(mongoUrl));
		try {
			for (Document doc : client.getDatabase(db).getCollection(collection).find()) {
				String name = doc.getString("name");
				String province = doc.getString("province");
				if (name == null || province == null) {
					continue;
				}
				mRegions.add(new String[] {shortName(name), shortName(province)});
				mRegions.add(new String[] {shortName(province), shortName(province)});
			}
		} finally {
			client.close();
		}
	}

	/**
	 * 解析地址所属的省份
	 * @param address
	 * @return 第0个是地址本身, 其后是地址里提到的地区所属的省份简称(不重复), 只有一个省份时长度为2
	 */
	public ArrayList<String> getProvince(String address) {
		ArrayList<String> result = new ArrayList<String>();
		result.add(address);
		for (String[] region : mRegions) {
			if (address.contains(region[0]) && !result.subList(1, result.size()).contains(region[1])) {
				result.add(region[1]);
			}
		}
		return result;
	}

	// 去掉行政区划后缀, 剩下不足两个字时保留原名, 如长沙市->长沙, 广西壮族自治区->广西, 沙县->沙县
	private static String shortName(String name) {
		for (String suffix : SUFFIXES) {
			if (name.endsWith(suffix) && name.length() - suffix.length() >= 2) {
				return name.substring(0, name.length() - suffix.length());
			}
		}
		return name;
	}
}
