/*
 * Base for preprocess steps that stores what PreProcessor hands them: parameters, shared preloaded
 * data, a log writer, readers and a writer, each kept by reference. Subclasses supply initialize
 * and preprocess. The other interface methods are implemented here as plain accessors or empty
 * defaults.
 */
package com.cylatec.data.DaX.preprocess;

import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.reader.DSReader;
import com.cylatec.data.DaX.writter.DSLogWritterAdapter;
import com.cylatec.data.DaX.writter.DSWritter;

import java.util.Hashtable;

public abstract class AbsPreprocessHandler implements PreProcessHandler
{

	/**
	 * Stays null for steps configured by a bare name, since PreProcessor calls setParams only for
	 * object-form entries; when set, it is set before initialize runs.
	 */
	protected JSONObject params;
	
	/**
	 * PreProcessor passes the same table to every handler in its chain.
	 */
	protected Hashtable<String, PreloadedData> preLoadedDatas;
	
	protected DSLogWritterAdapter logDsWritter;

	
	protected DSReader queryReader;
	
	protected DSReader reader;
	
	protected DSWritter writer;
	
	protected Hashtable<String, DSReader> multiQueryReaders;
	
	public void setQueryReader(DSReader queryReader)
	{
		this.queryReader = queryReader;
	}
	
	public void setReader(DSReader reader)
	{
		this.reader = reader;
	}
	
	public DSReader getReader() {
		return reader;
	}
	
	public void setWriter(DSWritter writer)
	{
		this.writer = writer;
	}
	
	public DSWritter getWriter() {
		return writer;
	}
	
	public void setMultiQueryReader(Hashtable<String, DSReader> queryReaders){
		this.multiQueryReaders = queryReaders;
	}
	
	public Hashtable<String, DSReader> getMultiQueryReaders(){
		return multiQueryReaders;
	}
	
	public DSReader getQueryReader()
	{
		return queryReader;
	}
	
	
	@Override
	public void setLogDsWritter(DSLogWritterAdapter dsWritter)
	{
		this.logDsWritter = dsWritter;
	}
	
	@Override
	public DSLogWritterAdapter getLogDsWritter()
	{
		return this.logDsWritter;
	}
	
	
	@Override
	public String getName() {
		return "";
	}
	
	
	
	@Override
	public void setParams(JSONObject params) throws Exception 
	{
		this.params = params;
	}
	
	@Override
	public void setPreLoadedData(Hashtable<String, PreloadedData> preLoadedDatas)
	{
		this.preLoadedDatas = preLoadedDatas;
	}
	
	@Override
	public Hashtable<String, PreloadedData> getPreLoadedDatas() {
		return preLoadedDatas;
	}
	
	/**
	 * Empty default hook; PreProcessor.onAllDocumentReadComplete calls it on each handler in chain
	 * order.
	 */
	@Override
	public void onAllDocumentReadComplete() {
		//所有的文档读取完毕后调用
	}
	
}
