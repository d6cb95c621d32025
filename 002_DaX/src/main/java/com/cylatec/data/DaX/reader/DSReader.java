package com.cylatec.data.DaX.reader;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.writter.DSLogWritterAdapter;

/**
 * 数据源
 *
 */
public interface DSReader {

	/**
	 * 读取下一条文档数据！
	 * @return 下一条记录！
	 * @throws Exception
	 */
	public JSONObject nextDocument() throws Exception;
	
	/**
	 * 该数据源的总记录数！
	 * @return 总记录数
	 */
	public long getTotalCount();
	
	/**
	 * 已经读取了出来的记录数！
	 * @return 已经读取出来的记录数！
	 */
	public long getReadCount();
	
	
	/**
	 * Checks this reader's settings against the whole job config. The implementations shown throw
	 * RuntimeException on conflicts.
	 */
	public void verifyConfig(JSONObject configRoot);
	
	/**
	 * True when the reader runs a server-side task, as DSMongoReader does with out or update,
	 * instead of streaming documents.
	 */
	public boolean isDBTask();
	
	/**
	 * 设置日志数据源
	 * @param logDSWritter 日志数据写入通道
	 */
	public void setLogDsWritter(DSLogWritterAdapter logDSWritter);

	/**
	 * 关闭这个数据流！
	 */
	public void close();

	
	/**
	 * 获取连接对象！
	 * @return
	 */
	public Object getConnection();
	
	/**
	 * 返回所有的记录！
	 * @return 所有记录！
	 */
	public JSONArray getAllDocument();
}
