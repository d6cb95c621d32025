/*
 * Contract for one step of the preprocessing chain. PreProcessor calls setParams and then
 * initialize once while building the chain, and wires in readers, writers and preloaded data
 * afterwards. It then calls preprocess for each document, and onAllDocumentReadComplete when it is
 * itself told that reading is done.
 */
package com.cylatec.data.DaX.preprocess;

import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.reader.DSReader;
import com.cylatec.data.DaX.writter.DSLogWritterAdapter;
import com.cylatec.data.DaX.writter.DSWritter;

import java.util.Hashtable;

public interface PreProcessHandler 
{
	void setLogDsWritter(DSLogWritterAdapter logDsWritter);
	
	DSLogWritterAdapter getLogDsWritter();
	
	void setQueryReader(DSReader queryReader);
	
	void setMultiQueryReader(Hashtable<String, DSReader> queryReaders);
	
	void setReader(DSReader reader);
	
	void setWriter(DSWritter writer);
	
	DSReader getQueryReader();
	
	String getName();
	
	void setPreLoadedData(Hashtable<String, PreloadedData> preLoadedDatas);
	
	
	
	void setParams(JSONObject params) throws Exception;
	
	void initialize();
	
	/**
	 * The returned object replaces the input and is what the next step in the chain receives.
	 */
	JSONObject preprocess(JSONObject jObj);
	
	void onAllDocumentReadComplete();
	
	Hashtable<String, PreloadedData> getPreLoadedDatas();
	
}
