/*
 * Polls a MongoDB collection instead of streaming it. Each nextDocument counts the documents
 * matching the configured query and waits for a period that grows with that count. It then returns
 * one shared status object holding the count, or null at once when nothing matches.
 */
package com.cylatec.data.DaX.reader;

import com.alibaba.fastjson.JSONObject;

import org.bson.BsonDocument;

public class DSMongoTasksReader extends DSMongoReader{

	/**
	 * 待处理数据的查询条件
	 */
	private BsonDocument queryDoc = null;
	/**
	 * 统计对象
	 */
	private JSONObject countObj = new JSONObject();
	
	public DSMongoTasksReader(JSONObject config) throws Exception {
		super(config);
	}
	
	@Override
	public void verifyConfig(JSONObject configRoot){
		super.verifyConfig(configRoot);
	}
	
	@Override
	public JSONObject nextDocument(){
		//只要表不为空表，肯定是会处理！
		if(this.queryDoc == null){
			this.queryDoc = this.getQueryDoc();
			if(this.queryDoc == null){
				this.queryDoc = new BsonDocument();
			}
		}
		
		//获取待处理数据量！
		long count = 0L;
		try{
			count = this.dbConnection.getDbCollection().count(queryDoc);
		}catch(Exception e){
			// Reconnects and retries once; if the retry also fails, count stays 0 and null is
			// returned.
			this.getDbConnection().reconnect();
			try{
				count = this.dbConnection.getDbCollection().count(queryDoc);
			}catch(Exception ee){
				ee.printStackTrace();
			}
		}
		//如果有数据要处理，则暂停一定时间，让数据处理的更像样点！
		if(count > 0){
			// Waits 30 minutes above 5000, 3 below 100, 5 for 100 to 299, and otherwise 10; for
			// example, 250 waits 5 minutes and 1000 waits 10.
			long sleepTime = 10*60*1000;
			if(count > 5000){
				sleepTime = 30*60*1000;
			}else if(count < 100){
				sleepTime = 3*60*1000;
			}else if(count < 300){
				sleepTime = 5*60*1000;
			}
			try{
				Thread.sleep(sleepTime);
			}catch(Exception e){
				
			}
			//返回一个对象，表示总共有多少条！
			this.countObj.put("count", count);
			this.countObj.put("msg", "正在结构化!");
			return countObj;
		}
		return null;
	}	
}
