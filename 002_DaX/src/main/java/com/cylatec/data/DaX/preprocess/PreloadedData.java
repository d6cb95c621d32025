/*
 * Holds a list of preloaded documents and, when a key path is given, indexes them by a key read
 * from each document. hashData keeps the first document seen for each key, and hashArrayData keeps
 * every document for it in list order. Several comma-separated paths form one key joined by '_'.
 * With split characters, each token of a multi-token key also indexes the document. Indexing runs
 * once in the constructor, so later changes to the list are not reflected in the tables.
 */
package com.cylatec.data.DaX.preprocess;

import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.dispatch.DataDispatcher;
import com.cylatec.data.DaX.path.JsonPath;
import com.cylatec.data.DaX.path.JsonPathParser;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PreloadedData 
{
	private static Logger logger = Logger.getLogger(PreloadedData.class.getSimpleName());
	
	//两种，一种是直接添加
	private ArrayList<JSONObject> data;
	
	//两种，一种是hash数据，每种key对应1个数据
	private Hashtable<Object, JSONObject> hashData = new Hashtable<Object, JSONObject>();
	
	//两种，一种是hash数据，每种key对应多个数据
	private Hashtable<Object, ArrayList<JSONObject>> hashArrayData = new Hashtable<Object, ArrayList<JSONObject>>();
	
	/**
	 * Null means no indexing, which is what isHashed reports.
	 */
	private JsonPath[] hashKeyPath;
	
	/**
	 * Null or empty input leaves this null, which turns token splitting off.
	 */
	private String keySplitChars;
	
	
	public PreloadedData(ArrayList<JSONObject> data, String strHashKeyPath, String keySplitChars)
	{
		this.data = data;
		
		if (strHashKeyPath != null)
		{
			// "a.b, c" becomes the two paths "a.b" and "c" after trimming.
			String[] strPaths = strHashKeyPath.split(",");
			for (int i = 0; i < strPaths.length; i++) {
				strPaths[i] = strPaths[i].trim();
			}
			
			hashKeyPath = new JsonPath[strPaths.length];
			for(int i =0; i< hashKeyPath.length; i++){
				try
				{
					hashKeyPath[i] =  JsonPathParser.parse(strPaths[i]);
					// The exception thrown here is caught just below and rethrown with the
					// invalid-format message, with this one wrapped as its cause.
					if (hashKeyPath[i].isCurrentRootPath())
					{
						throw new RuntimeException("预装载数据的hashkey_path必须不是跟路劲!");
					}
				}
				catch (Exception e)
				{
					throw new RuntimeException("预装载数据的hashkey_path格式或内容不合法：" + strHashKeyPath, e);
				}
			}
		    
			if (keySplitChars != null && !keySplitChars.isEmpty())
			{
				this.keySplitChars  = keySplitChars;
			}
		}
		
		// Without a key path this does nothing and both tables stay empty.
		hashData();
	}
	
	//是否进行了hash
	public boolean isHashed()
	{
		return hashKeyPath != null;
	}

	public ArrayList<JSONObject> getData() 
	{
		return data;
	}
	
	private void hashData()
	{
		if (this.hashKeyPath != null)
		{
			for (int i = 0; i < this.data.size(); i++) 
			{
				JSONObject doc = this.data.get(i);
				//不管是一个还是多个都先从第一个获取
				Object item = DataDispatcher.getDataFromPaths(hashKeyPath[0].getSections(), doc);
				// Composite key: values "A", "B" and "C" from three paths give "A_B_C". Every
				// part, including the first, must be a non-null String, or the constructor throws.
				if(hashKeyPath.length > 1){
					//组合型key只能是字符串
					if(!(item instanceof String)){
						throw new RuntimeException("组合型hashkey必须都是字符串！");
					}
					String itemKey = item.toString();
					for(int j =1; j< hashKeyPath.length;j++){
						Object obj = DataDispatcher.getDataFromPaths(hashKeyPath[j].getSections(), doc);
						if(obj == null){
							throw new RuntimeException("组合型hashkey必须都不为null!");
						}
						//必须是字符串
						if(!(obj instanceof String)){
							throw new RuntimeException("组合型hashkey必须都是字符串！");
						}
						itemKey = itemKey+ "_" + obj.toString();
					}
					item = itemKey;
				}
				
				// With a single path, a null value leaves the document unindexed.
				if (item != null)
				{
					ArrayList<Object> items = new ArrayList<Object>();
					items.add(item);
					if (keySplitChars != null)
					{
						StringTokenizer st = new StringTokenizer(item.toString(),keySplitChars);
						// Key "x,y" with split chars "," indexes under "x,y", "x" and "y". A
						// one-token key adds nothing more, but repeated tokens add the document to
						// hashArrayData once per repeat.
						if(st.countTokens() > 1) {
							while(st.hasMoreElements()) {
								String nextToken = st.nextToken();
								items.add(nextToken);
							}
						}
						
					}
					
					for (int j = 0; j < items.size(); j++) {
						Object eitem = items.get(j);
						
						// The first document for a key wins here; later ones only go into
						// hashArrayData.
						if (this.hashData.get(eitem) == null)
						{
							this.hashData.put(eitem, doc);
						}
						
						ArrayList<JSONObject> arrayList = this.hashArrayData.get(eitem);
						if(arrayList == null) {
							arrayList = new ArrayList<JSONObject>();
							this.hashArrayData.put(eitem, arrayList);
						}
						
						arrayList.add(doc);
					}

				}
			}
			
			if (this.hashData.size() == 0)
			{
				logger.log(Level.WARNING, "hashKeyPath: " + this.hashKeyPath + "没有hash任何数据，请检查配置！");
			}
			
		}
	}
	
	public Hashtable<Object, ArrayList<JSONObject>> getHashArrayData()
	{
		return this.hashArrayData;
	}
	
	/**
	 * Returns an empty table when no key path was given.
	 */
	public Hashtable<Object, JSONObject> getHashData() {
		if (this.hashData == null)
		{
			throw new RuntimeException("未建hashdata，请检查hashkey_path是否配置正确!");
		}
		return this.hashData;
	}

}
