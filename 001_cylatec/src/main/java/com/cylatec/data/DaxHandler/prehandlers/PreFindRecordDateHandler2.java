/*
 * Picks one date node from a record's basic-info array to serve as the record's timestamp, for
 * admission ("入院记录") and discharge ("出院记录") records. The static anchorMappings table maps each
 * date category to the labels that identify it, and datePriority gives the order in which
 * categories are tried. preprocess collects, per category, the first matching node with a
 * non-empty "时间". It then takes the highest-priority node whose date lies inside the configured
 * range, or else the highest-priority node at all, and writes a copy under "生成_记录时间戳". setParams
 * is optional because checkParams fills defaults on first use.
 */
package com.cylatec.data.DaxHandler.prehandlers;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.dispatch.DataDispatcher;
import com.cylatec.data.DaX.path.JsonPath;
import com.cylatec.data.DaX.path.JsonPathParser;
import com.cylatec.data.DaX.preprocess.AbsPreprocessHandler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;

public class PreFindRecordDateHandler2 extends AbsPreprocessHandler{
	/**
	 * Path to the basic-info array; defaults to "基本信息" in checkParams when setParams did not
	 * supply one.
	 */
	private JsonPath basicInfosPath=null;
	private JsonPath recordDateNodePath=null;
	/**
	 * Record type to category to accepted labels; static, so it is filled once by the static block
	 * and shared by every instance.
	 */
	private static HashMap<String,HashMap<String,HArrayList<String>>> anchorMappings=new HashMap<String,HashMap<String,HArrayList<String>>>();
	/**
	 * For "出院记录" only "记录时间" and "出院时间" are candidates, so its admission and collection nodes
	 * appear in "所有时间类型" but are never chosen as the timestamp.
	 */
	private static HashMap<String,HArrayList<String>> datePriority=new HashMap<String,HArrayList<String>>();
	//当日时间
	private String currentDate=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	//时间范围的起点（默认10年前）
	private String tenYearsBeforeDate;
	//默认时间范围是10年
	private int mTimeRange=10;
	static {
		HashMap<String,HArrayList<String>> oneType=new HashMap<String,HArrayList<String>>();
		// Slash-wrapped items also become fuzzy patterns: "/记录时间/" lets a node labelled "时间" or
		// "记录" match this category. Repeated labels in these lists are harmless because only
		// membership is tested.
		oneType.put("记录时间",new HArrayList<String>().addAll(new String[] {"记录时间","病史记录日期","记录日期","日期","/记录时间/","/记录日期/"}));
		oneType.put("入院时间",new HArrayList<String>().addAll(new String[] {"入院时间","入院日期","门（急）诊入院日期","入院时间AdmissionDate","入院时间Admission Date","入院日期时间","住院时间","/入院时间/","/入院日期/","入院时间（InTime）"}));
		oneType.put("采集时间",new HArrayList<String>().addAll(new String[] {"病史采集日期","病史采集时间","病史采集时间","采史时间","病史采集时间","/采集时间/"}));
		oneType.put("出院时间",new HArrayList<String>().addAll(new String[] {"出院日期","出院时间","出院日期","出院时间","日期","出院","死亡日期","死亡日期/死亡时间","死亡时间","/出院日期/","/出院时间/"}));
		anchorMappings.put("入院记录",oneType);
		
		HashMap<String,HArrayList<String>> disType=new HashMap<String,HArrayList<String>>();
		disType.put("记录时间",new HArrayList<String>().addAll(new String[] {"记录日期","记录日期","出院记录时间","出院时间TimeofDischarge","日期/时间","时间","日期","/记录时间/","/记录日期/","出院时间（OutTime）"}));
		disType.put("出院时间",new HArrayList<String>().addAll(new String[] {"出院日期","出院时间","出院日期","出院时间","日期","出院","死亡日期","死亡日期/死亡时间","死亡时间","/出院日期/","/出院时间/"}));
		disType.put("入院时间",new HArrayList<String>().addAll(new String[] {"入院时间","入院日期","门（急）诊入院日期","入院时间AdmissionDate","入院时间Admission Date","入院日期时间","住院时间","/入院时间/","/入院日期/","入院时间（InTime）"}));
		disType.put("采集时间",new HArrayList<String>().addAll(new String[] {"病史采集日期","病史采集时间","病史采集时间","采史时间","病史采集时间","/采集时间/"}));
		anchorMappings.put("出院记录",disType);
		datePriority.put("入院记录",new HArrayList<String>().addAll(new String[] {"记录时间","入院时间","采集时间"}));
		datePriority.put("出院记录",new HArrayList<String>().addAll(new String[] {"记录时间","出院时间"}));
	}

	//以"/"包围的项做模糊匹配：被包含在其中的字符串也算匹配
	private static class HArrayList<T> extends ArrayList<T>{
		/**
		 * Inner text of each slash-wrapped item, with the slashes stripped.
		 */
		private ArrayList<String> frzMap=new ArrayList<String>();
		/**
		 * The wrapped item is also added verbatim, so an exact label "/记录时间/" still matches;
		 * returning this allows chaining in the static block.
		 */
		public HArrayList<T> addAll(T[] items){
			for(int i=0;i<items.length;i++){
				add(items[i]);
				if(items[i] instanceof String && items[i].toString().startsWith("/") && items[i].toString().endsWith("/")){
					frzMap.add(items[i].toString().substring(1, items[i].toString().length()-1));
				}
			}
			return this;
		}
		/**
		 * Matches when the query equals an item, or when it is a substring of any fuzzy pattern
		 * (not the reverse). A null query only gets the exact check.
		 */
		public boolean contains(Object o){
			boolean res = super.contains(o);
			if(!res && o instanceof String && frzMap.size()>0){
				for(int i=0;i<frzMap.size();i++){
					if(frzMap.get(i).indexOf(o.toString())>=0){
						res=true;
						break;
					}
				}
			}
			return res;
		}
	}
	/**
	 * time_range only takes effect if it is set before initialize computes the range start, since
	 * checkParams skips initialize once that start exists.
	 */
	public void setParams(JSONObject params) throws Exception {
		if(params.getString("basic_info_path")==null){
			throw new RuntimeException("如果用参数模式，必须提供参数basic_info_path！");
		}
		basicInfosPath=JsonPathParser.parse(params.getString("basic_info_path"));
		Integer range=params.getInteger("time_range");
		if(range!=null){
			mTimeRange=range;
		}

	}
	/**
	 * Fills default paths and computes the range start once, on the first preprocess call.
	 */
	private void checkParams(){
		if(basicInfosPath==null){
			try {
				basicInfosPath=JsonPathParser.parse("基本信息");
			} catch (Exception e) {
				throw new RuntimeException("解析'基本信息'出错!",e);
			}
		}
		if(recordDateNodePath==null){
			try {
				recordDateNodePath=JsonPathParser.parse("生成_记录日期");
			} catch (Exception e) {
				throw new RuntimeException("解析'生成_记录日期'出错!",e);
			}
		}
		if(tenYearsBeforeDate==null)
			initialize();
	}
	/**
	 * Looks for recordType at the top level first, then under "_id", then under "value".
	 */
	public JSONObject preprocess(JSONObject object){
		checkParams();
		String recordType = object.getString("recordType");
		if(recordType==null){
			JSONObject _idObj=object.getJSONObject("_id");
			if(_idObj!=null){
				recordType=_idObj.getString("recordType");
			}
		}
		if(recordType==null){
			JSONObject valueObj=object.getJSONObject("value");
			if(valueObj!=null){
				recordType=valueObj.getString("recordType");
			}
		}
		HashMap<String, HArrayList<String>> oneType=null;
		// Only the two record types with mappings are supported; any other type throws.
		if(recordType.equals("入院记录") || recordType.equals("出院记录")){
			oneType = anchorMappings.get(recordType);
		}else{
			throw new RuntimeException("尚不支持对"+recordType+"的记录时间的计算!");
		}
		//取出时间记录节点
		JSONObject recordDateNode=null;
		// The path must resolve to a JSONArray, which the cast requires.
		JSONArray basicInfos=(JSONArray)DataDispatcher.getDataFromPaths(basicInfosPath.getSections(), object);
		Set<String> keys = oneType.keySet();
		HashMap<String,JSONObject> typeNodes=new HashMap<String,JSONObject>();
		//查找每一个节点
		for(String dateType:keys){
			ArrayList<String> anchors = oneType.get(dateType);
			for(int i=0;i<basicInfos.size();i++){
				JSONObject node = basicInfos.getJSONObject(i);
				String nodeType = node.getString("基本信息");
				if(anchors.contains(nodeType)){
					if(node.getString("时间")!=null &&!node.getString("时间").isEmpty()){
						typeNodes.put(dateType,node);
						break;
					}
				}
			}
		}
		boolean isFoundPriorityDate=false;
		ArrayList<String> recordPriority = datePriority.get(recordType);
		for(int i=0;i<recordPriority.size();i++){
			JSONObject nodeOfType = typeNodes.get(recordPriority.get(i));
			if(nodeOfType!=null){
				String date = nodeOfType.getString("时间");
				// Dates are compared as strings against bounds in "yyyy-MM-dd HH:mm:ss" form. A
				// bare "2020-05-01" sorts just before "2020-05-01 00:00:00" because it is a prefix
				// of it.
				if(date!=null && date.compareTo(tenYearsBeforeDate)>=0 && date.compareTo(currentDate)<=0){
					recordDateNode = nodeOfType;
					// This tags the node inside the input array itself, before the copy below is
					// made.
					nodeOfType.put("时间戳取值类型", recordPriority.get(i));
					isFoundPriorityDate=true;
					break;
				}
			}
		}
		// Second pass with no range check, so an out-of-range date still wins over having none.
		if(!isFoundPriorityDate){
			for(int i=0;i<recordPriority.size();i++){
				JSONObject nodeOfType = typeNodes.get(recordPriority.get(i));
				if(nodeOfType!=null){
					//这里不用考虑日期范围
					recordDateNode=nodeOfType;
					nodeOfType.put("时间戳取值类型", recordPriority.get(i));
					break;
				}
			}
		}
		//复制这个节点
		if(recordDateNode!=null){
			// A copy, so adding "所有时间类型" leaves the array node as it was; with no candidate at all
			// the output starts empty.
			recordDateNode=recordDateNode.clone();
		}else{
			recordDateNode=new JSONObject();
		}
		// Fixed order of the four categories. Each one yields an entry, holding only its type name
		// when no node was found.
		String[] recordTypes = new String[]{"入院时间","出院时间","记录时间","采集时间"};
		JSONArray types=new JSONArray();
		for(int i=0;i<recordTypes.length;i++){
			//找出每一种时间类型
			JSONObject oneTypeItem = typeNodes.get(recordTypes[i]);
			//找到了
			if(oneTypeItem!=null){
				//复制以免修改原节点
				oneTypeItem = oneTypeItem.clone();
				oneTypeItem.put("时间戳取值类型", recordTypes[i]);
				types.add(oneTypeItem);
			}else{
				JSONObject item=new JSONObject();
				item.put("时间戳取值类型", recordTypes[i]);
				types.add(item);
			}
		}
		recordDateNode.put("所有时间类型", types);
		object.put("生成_记录时间戳", recordDateNode);
		return object;
	}
	/**
	 * With the default 10 years, the start is the same clock time ten years back. currentDate is
	 * set once at construction, so the upper bound does not advance for a long-lived instance.
	 */
	public void initialize() {
		// 使用当前时间计算时间范围的起点
		Calendar currentCalendar=Calendar.getInstance();
		currentCalendar.add(Calendar.YEAR, -mTimeRange);
		tenYearsBeforeDate=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(currentCalendar.getTime());
		
	}

}
