/*
 * Streams a hashed PreloadedData set as a reader, emitting one {key, value} object for each entry
 * in the Hashtable's key enumeration order. The enumeration is taken once in the constructor, so
 * each key is read once per reader, and after the last one nextDocument returns null.
 */
package com.cylatec.data.DaX.reader;

import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.preprocess.PreloadedData;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * 使用DataPreloader.putHashedData 装载进来的数据为源数据，
 * 则使用这个
 * 逐条读取这些数据！
 * 他统一返回以下对象
 * {
 * 	key: xxx,
 *  value:{object}
 * }
 *
 */
public class DSPreloadedDataAsReader extends AbsDSReader{
	
	/**
	 * 注册进来的哈系数据！
	 */
	private Hashtable<Object, JSONObject> hashedData;
	
	/**
	 * key的枚举！
	 */
	private final Enumeration<Object> keys;
	
	/**
	 * 当前已经读取的记录数
	 */
	private int readCount = 0;
	
	public DSPreloadedDataAsReader(JSONObject config){
		super(config);
		// The config must carry the PreloadedData object itself under preloaded_data_instance, and
		// data that is not hashed is rejected.
		PreloadedData preloadedData = (PreloadedData) config.get("preloaded_data_instance");
		//判断加载来的是不是哈系数据！
		if(!preloadedData.isHashed()){
			throw new RuntimeException("如果用预装载数据作为输入源，则必须设置预装载数据为hashed的数据: "+config.toJSONString());
		}
		this.hashedData = preloadedData.getHashData();
		this.keys = this.hashedData.keys();
	}
	
	@Override
	public JSONObject nextDocument() throws Exception {
		if(keys.hasMoreElements()){
			Object key = keys.nextElement();
			JSONObject value = this.hashedData.get(key);
			JSONObject result = new JSONObject();
			result.put("key", key);
			result.put("value", value);
			readCount ++;
			return result;
		}else{
			return null;
		}
	}

	@Override
	public long getTotalCount() {
		// Reports the live Hashtable size, not a count taken when reading started.
		return this.hashedData.size();
	}

	@Override
	public long getReadCount() {
		return this.readCount;
	}

	@Override
	public void verifyConfig(JSONObject configRoot) {
		//do nothing!
	}

	@Override
	public boolean isDBTask() {
		return false;
	}

	@Override
	public void close() {
		//do nothing!
	}
	
	@Override
	public Object getConnection(){
		return null;
	}
}
