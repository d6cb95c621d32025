/*
 * Sets "联系地址" on each patient record to a province found for its PID, and marks whether it differs
 * from "现住址". setParams must run first: it builds the address parser and the map tool that
 * initialize and preprocess rely on. On the first preprocess call, the "hispro" and "jjbd" readers
 * are loaded into two lookups grouped by patient id. For each record the province comes from the
 * parsed contact addresses of that PID's rows, then from mBaidu.getCity, then from the residence
 * text, and last from the hospital map keyed by "中心". Each PID's entries are removed from both
 * lookups once read, so a repeated PID finds nothing the second time.
 */
package com.cylatec.data.DaxHandler.prehandlers;

import AddrParse.AddrParser;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.cylatec.data.DaX.preprocess.AbsPreprocessHandler;
import com.cylatec.data.DaX.reader.DSExcelReader;
import com.cylatec.data.DaxHandler.tools.AddressTools;
import com.cylatec.data.DaxHandler.tools.BaiduMapTools;
import com.cylatec.data.DaxHandler.tools.HQTools;

import java.util.ArrayList;
import java.util.HashMap;

import org.bson.Document;

/**
 * 根据患者信息更新联系地址所属省份
 */
public class PreUpateAddressHandler extends AbsPreprocessHandler {

	/**
	 * Queried only by isHaveGRSMD.
	 */
	protected MongoCollection<Document> mRecordMongoCollection ;
	private MongoCollection<Document> mCityMongoCollection ;
	
	/**
	 * Phrases searched for in a "个人史" value by isHaveGRSMD.
	 */
	private ArrayList<String> mGRSKeys = new ArrayList<String>();
	/**
	 * Markers searched for in the residence text; the province name is taken from the text that
	 * follows them.
	 */
	private ArrayList<String> mJLDKeys = new ArrayList<String>();
	
	/**
	 * Counts every preprocess call, including records that are then dropped.
	 */
	public int i = 0;
	public int mCount = 2000 ;
	/**
	 * Maps a PID to its array of "hispro" rows; it stays null until the first preprocess call.
	 */
	private JSONObject mDatas ;
	/**
	 * Maps a patientId to its array of "jjbd" rows.
	 */
	private JSONObject mJLData ;
	private String mUrl ;
	private String mDBName;
	private String mCollectionName;
	private AddrParser parser = null;
	
	private BaiduMapTools mBaidu ;
	
	/**
	 * Hospital name to province, used only when the PID lookup gives an empty result or several
	 * provinces.
	 */
	private HashMap<String,String> mGRSMap ;

	@Override
	public void setParams(JSONObject params) throws Exception {
		// Each missing key throws before the parser is built, so parser exists only when all three
		// keys are set.
		super.setParams(params);
		mUrl = params.getString("url");
		if(mUrl == null){
			throw new Exception("参数‘url’不能为空");
		}
		mDBName = params.getString("db") ;
		if(mDBName == null){
			throw new Exception("参数‘db’不能为空");
		}
		mCollectionName = params.getString("collection") ;
		if(mCollectionName == null){
			throw new Exception("参数‘collection’不能为空");
		}
		System.out.println("~~url:"+mUrl);
		parser = new AddrParser(mUrl, mDBName, mCollectionName) ;
		mBaidu = new BaiduMapTools() ;
	}

	@Override
	public void initialize() {
		// Fails here if setParams was not called first.
		if(mUrl == null){
			throw new RuntimeException("参数‘url’不能为空") ;
		}
		String[] grsks = {"久居本地","生于本地","未久居外地","未久居异地","久居当地"} ;
		for (String k : grsks) {
			mGRSKeys.add(k);
		}
		
		mJLDKeys.add("长期居留地");
		mJLDKeys.add("经常居留地");
		
		mGRSMap = new HashMap<String,String>();
		mGRSMap.put("湘雅医院", "湖南");
		mGRSMap.put("长海医院", "上海");
		mGRSMap.put("上海长征医院", "上海");
		mGRSMap.put("武汉同济医院", "湖北");
		mGRSMap.put("北大深圳医院", "深圳");
		mGRSMap.put("四川大学华西医院", "四川");
		mGRSMap.put("中国医科大学附属第一医院", "辽宁");
		mGRSMap.put("大连医科大学附属第二医院", "辽宁");
		mGRSMap.put("浙江大学医学院附属第二医院", "浙江");
		mGRSMap.put("上海交通大学医学院附属仁济医院", "上海");
		mGRSMap.put("浙江大学医学院附属第一医院(浙江省第一医院)", "浙江");
		mGRSMap.put("江苏省人民医院（南京医科大学第一附属医院、江苏省红十字医院）","江苏");
		mGRSMap.put("南京大学医学院附属鼓楼医院（南京鼓楼医院、南京市红十字中心医院）", "江苏");
	}

	@Override
	public JSONObject preprocess(JSONObject object) {
		// A null mDatas marks that the readers have not been loaded yet.
		if(mDatas == null){
			initCollection();
		}
		i++;
		if(object == null || object.isEmpty()){
			return null;
		}
		String PID = object.getString("PID");

		if(HQTools.isEmpty(PID)){
			return null;
		}	
		String province = getProvinceByPid(PID);

		// A comma list means several provinces. It is replaced by the hospital result, which is ""
		// for an unknown hospital. For example, "湖南,上海" with an unmapped "中心" becomes "" and then
		// "未提及".
		if("".equals(province) || province.contains(",")){
			String hospital = object.getString("中心");
			province = getProvinceByHospital(hospital);
		}

		if("".equals(province)){
			province = "未提及";
		}
		String currentAddress = object.getString("现住址");

		// The record is dropped when it already holds the same province. When both values are
		// "未提及", the record is still returned.
		if(!"未提及".equals(currentAddress) && province.equals(currentAddress)){
			return null;
		}

		if(province.contains(",")){
			object.put("是否冲突", "冲突");
		}
		// A null "现住址" also counts as a difference.
		if(!province.equals(currentAddress)){
			object.put("是否差异", "差异");
		}
		
		object.put("联系地址", province);

		return object;
	}

	/**
	 * 根据医院名称获取所属省份
	 * @param hospital
	 * @return
	 */
	private String getProvinceByHospital(String hospital) {
		if(HQTools.isEmpty(hospital)){
			return "";
		}
		String province = mGRSMap.get(hospital);
		if(province == null){
			province = "";
		}
		return province ;
	}

	/**
	 * 根据PID获取所属省份
	 * @param pid
	 * @return
	 */
	private String getProvinceByPid(String pid){
		String results = "";

		// With no "hispro" rows for the PID, only the residence text is used.
		JSONArray list = mDatas.getJSONArray(pid);
		if(list == null){
			return getProvinceByJJD(pid);
		}
		String lastTime = "" ;
		ArrayList<String> lastResult = null ;
		for (int i = 0; i < list.size() ; i++) {
			JSONObject obj = list.getJSONObject(i);
			String value = obj.getString("联系地址");
			if(value == null || "".equals(value)){
				continue;
			}
			// Entries from index 1 onward are taken as province names.
			ArrayList<String> result = parser.getProvince(value);

			String time = obj.getString("记录时间戳");
			// Timestamps are compared as strings, and rows without one never become the latest.
			if(!HQTools.isEmpty(time) && time.compareTo(lastTime) > 0){
				lastTime = time ;
				lastResult = result ;
			}

			// Names are de-duplicated by a substring check on the joined string.
			for (int j = 1; j < result.size(); j++) {
				String province = result.get(j);
				if(!"".equals(province) && !results.contains(province)){
					if(!"".equals(results)){
						results += ",";
					}
					results += province ;
				}

			}
		}
		// Several provinces collapse to the latest row's single province. For example, rows giving
		// 湖南 and 上海, where the newest row parses to [x, 上海], yield "上海".
		if(results.contains(",") && lastResult != null && lastResult.size() == 2){
			results = lastResult.get(1);
		}
		if("".equals(results)){
			// Runs only when parsing found nothing; the first row whose address gives a non-empty
			// city decides the result.
			out : for (int i = 0; i < list.size() ; i++) {
				JSONObject obj = list.getJSONObject(i);
				String value = obj.getString("联系地址");
				if(value == null || "".equals(value)){
					continue;
				}
				String city = mBaidu.getCity(value) ;
				if("".equals(city)){
					continue;
				}
				if(AddressTools.isProvince(city)){
					results = AddressTools.getSimpleProvince(city);
					break out ;
				}else{
					results = getValueByAddParser(city);
					break out ;
				}
			}
		}
		if("".equals(results)){
			results = getProvinceByJJD(pid);
		}
		// The PID is consumed, so later records with this PID fall through to the residence
		// lookup.
		mDatas.remove(pid);
		return results;
	}

	/**
	 * 根据居留地获取省份
	 * @param pid
	 * @return
	 */
	private String getProvinceByJJD(String pid) {
		String results = "";
		// Only the first row's "text" is examined.
		JSONArray array = mJLData.getJSONArray(pid);
		if(!HQTools.isJsonArrayEmpty(array)){
			JSONObject obj = array.getJSONObject(0);
			String str = obj.getString("text") ;
			for (String dj : mJLDKeys) {
				// After the first marker found, one extra separator character is skipped and the
				// first space-separated token is kept. For example, "长期居留地：长沙 其他" gives "长沙". If
				// no marker matches, the whole text is parsed.
				int index = str.indexOf(dj);
				if(index > -1){
					str = str.substring(index + dj.length() + 1) ;
					str = str.trim();
					str = str.split(" ")[0];
					break;
				}
			}
			if(!HQTools.isEmpty(str)){
				results = getValueByAddParser(str);
			}
		}
		mJLData.remove(pid);
		return results;
	}

	/**
	 * 判断是否有个人史描述包含GRS的描述
	 * @param pid 
	 * @param list 
	 * @return
	 */
	protected boolean isHaveGRSMD(String pid, JSONArray list){
		if(list == null){
			return false ;
		}
		for (int i = 0; i < list.size() ; i++) {
			
			JSONObject obj = list.getJSONObject(i);
			String rid = obj.getString("RID");
			if(HQTools.isEmpty(rid)){
				continue;
			}
			// Matches the record whose _id equals the RID and that has a "个人史" entry; limit(1)
			// reads at most one document per RID.
			Document query = new Document("_id" ,rid);
			query.append("info.formattedText.key", "个人史");
			MongoCursor<Document> docs = mRecordMongoCollection.find(query).limit(1).iterator();
			while (docs.hasNext()) {
				Document info = (Document) docs.next().get("info");
				ArrayList<Document> formatted = (ArrayList<Document>) info.get("formattedText") ;
				if(formatted == null){
					continue;
				}
				for (Document doc : formatted) {
					String key = doc.getString("key") ;
					if("个人史".equals(key)){
						String value = doc.getString("value");
						for (String md : mGRSKeys) {
							if(value.contains(md)){
								return true;
							}
						}
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * 使用AddrParse解析获取省份
	 * @param value
	 * @return
	 */
	private String getValueByAddParser(String value){
		String results = "";
		ArrayList<String> result = parser.getProvince(value);

		// Joins the parsed provinces with commas and drops repeats, in the same way as
		// getProvinceByPid.
		for (int j = 1; j < result.size(); j++) {
			String province = result.get(j);
			if(!"".equals(province) && !results.contains(province)){
				if(!"".equals(results)){
					results += ",";
				}
				results += province ;
			}
		}
		return results;
	}

	/**
	 * 查询城市库
	 * @param key  字段名
	 * @param value 字段值
	 * @return
	 */
	protected FindIterable<Document> searchInCityDB(String key, String value){
		// value is used as a regular-expression pattern, so it matches anywhere in the field.
		Document filter = new Document(key, new Document("$regex", value));
		return mCityMongoCollection.find(filter);
	}

	private void initCollection(){
		System.out.println("开始导入 患者信息 预加载数据");
		// The "hispro" and "jjbd" readers must be registered as DSExcelReader, or the cast fails.
		DSExcelReader hispro = (DSExcelReader) getMultiQueryReaders().get("hispro");
		mDatas = hispro.getGroupDocument("PID");
		System.out.println("导入数据完成: " + mDatas.size());
		
		System.out.println("开始导入 居留地 预加载数据");
		hispro = (DSExcelReader) getMultiQueryReaders().get("jjbd");
		mJLData = hispro.getGroupDocument("patientId");
		System.out.println("导入数据完成: " + mJLData.size());
	}

}
