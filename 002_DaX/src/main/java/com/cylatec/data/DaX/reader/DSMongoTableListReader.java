/*
 * Reads several MongoDB collections one after another with a single shared config, taking names in
 * order from tablename_list. Each table gets its own DSMongoReader, created only once the previous
 * one is exhausted and closed as it finishes. Read and total counts accumulate across all tables
 * reached so far.
 */
package com.cylatec.data.DaX.reader;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * 按照表名进行循环读取
 *
 */
public class DSMongoTableListReader extends AbsDSReader {
	
	/**
	 * 原始的config
	 */
	private JSONObject config;
	
	/**
	 * 当前使用的Mongodb输入源！
	 */
	private DSMongoReader currentReader = null;
	
	/**
	 * 要输入的表名列表
	 */
	private JSONArray tablelist = null;
	
	/**
	 * 当前执行到的表的索引
	 */
	private int curentTableIndex = 0;
	
	/**
	 * Per-table totals are added as each table opens; once any table reports -1, the sum stays -1.
	 */
	private long totalCount = 0;
	
	private long readCount = 0;
	
	public DSMongoTableListReader(JSONObject config) throws Exception {
		super(config);
		this.config = config;
		if(!config.containsKey("tablename_list")){
			throw new RuntimeException("必须提供: tablename_list, 表示一组表名!");
		}
		// Cloned so later edits to the config array do not change the iteration.
		tablelist = (JSONArray)config.getJSONArray("tablename_list").clone();
	}

	
	@Override
	public JSONObject nextDocument() throws Exception {
		//如果没有执行给定的表或者没有执行结束给定的表！
		if(currentReader == null && curentTableIndex < tablelist.size()){
			String tablename = tablelist.getString(curentTableIndex++);
			// A clone of the whole config with tablename replaced and source_type forced to
			// mongodb, so the factory builds a DSMongoReader.
			JSONObject tableConfig = config.clone();
			tableConfig.put("tablename", tablename);
			tableConfig.put("source_type", "mongodb");
			//建立这个表的输入源
			currentReader = (DSMongoReader)DSReaderFactory.createDSReader(tableConfig);
			totalCount = (totalCount == -1 || currentReader.getTotalCount() == -1) ? -1 : totalCount + currentReader.getTotalCount(); //有一个表总数不明(-1), 总数就不明
		}
		if(currentReader != null){
			JSONObject doc = currentReader.nextDocument();
			if(doc == null){
				currentReader.close();
				currentReader = null;
				// Recursing moves on to the next table, which skips empty tables; null comes back
				// only after the last table is done.
				doc = nextDocument();
			}else{
				this.readCount ++;
			}
			return doc;
		}else{
			return null;
		}
	}

	@Override
	public long getTotalCount() {
		return totalCount;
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
		if(this.currentReader != null){
			this.currentReader.close();
		}
	}

	@Override
	public Object getConnection() {
		return this.currentReader==null?null:this.currentReader.getConnection();
	}

}
