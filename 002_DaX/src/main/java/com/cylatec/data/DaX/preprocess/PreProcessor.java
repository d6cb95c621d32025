/*
 * Builds an ordered chain of preprocess handlers from a JSON configuration and runs each document
 * through it, timing every step. Names are resolved through a static registry of handler classes,
 * with DaxJavaModuleLoader as the fallback. Each handler gets its parameters and its initialize
 * call during construction. The broadcast setters then give every handler in the chain the same
 * readers, writer, log writer and preloaded data, and preprocess feeds each handler's result into
 * the next; per-step times add up across calls and getLog formats them.
 */
package com.cylatec.data.DaX.preprocess;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.preprocess.handlers.PreCombineStringHandler;
import com.cylatec.data.DaX.preprocess.handlers.PreGenUpdateDateHandler;
import com.cylatec.data.DaX.preprocess.handlers.PreRemoveDataHandler;
import com.cylatec.data.DaX.preprocess.handlers.PreScriptHandler;
import com.cylatec.data.DaX.preprocess.handlers.PreStringArrConcatHandler;
import com.cylatec.data.DaX.preprocess.handlers.PreSumCorrectionHandler;
import com.cylatec.data.DaX.reader.DSReader;
import com.cylatec.data.DaX.utils.DaxJavaModuleLoader;
import com.cylatec.data.DaX.writter.DSLogWritterAdapter;
import com.cylatec.data.DaX.writter.DSWritter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PreProcessor {
    
    private Logger logger = Logger.getLogger(PreProcessor.class.getSimpleName());


    /**
     * Starts empty, so that with a null or empty configuration every broadcast setter does nothing
     * and preprocess returns its input.
     */
    private PreProcessHandler[] handlers = new PreProcessHandler[0];
    
    /**
     * Shared by all instances; registePreProcessor can add or replace names before a chain is
     * built.
     */
    private static Hashtable<String, String> preprocessHandlers = new Hashtable<String, String>();

    static{
    	
		preprocessHandlers.put("合并多字段字符串", PreCombineStringHandler.class.getName());
		preprocessHandlers.put("生成日期", PreGenUpdateDateHandler.class.getName());
		preprocessHandlers.put("字符串数组连接", PreStringArrConcatHandler.class.getName());
		
		preprocessHandlers.put("删除源数据子项", PreRemoveDataHandler.class.getName());
		preprocessHandlers.put("纠错统计错误类型分类", PreSumCorrectionHandler.class.getName());
		preprocessHandlers.put("script", PreScriptHandler.class.getName());
    	
    }

    	public static void registePreProcessor(String name, String className)
	{
    	
    	preprocessHandlers.put(name, className);
	}

	public static void registePreProcessor(String name, Class<? extends AbsPreprocessHandler> _class)
	{
		preprocessHandlers.put(name, _class.getName());
	}


    /**
     * Holds one entry per configuration item, in configuration order, with its name and its
     * accumulated useTime in milliseconds; an item whose handler is not found still gets an entry.
     */
    private ArrayList<JSONObject> mHandlerLogs = new ArrayList<JSONObject>();

    public PreProcessor(JSONArray handlersJson) throws Exception {
    	
        if (handlersJson != null && handlersJson.size() > 0) {
        	
            ArrayList<PreProcessHandler> hs = new ArrayList<>();

            for (int i = 0; i < handlersJson.size(); i++) {
            	Object item = handlersJson.get(i);
            	// An item is either a bare name, or an object whose first key is the name and
            	// whose value holds the parameters, e.g. {"生成日期": {...}}.
            	String key = null;
            	if(item instanceof JSONObject) {
            		key = ((JSONObject)item).keySet().iterator().next();
            	}else {
            		key = item.toString();
            	}
            	
                PreProcessHandler preProcessHandler = null; 
                try {
					// An unknown name yields a null class name, so Class.forName throws and the
					// same name is tried through the module loader.
					preProcessHandler = (PreProcessHandler) Class.forName(preprocessHandlers.get(key)).newInstance();
				} catch (Exception e) {
					preProcessHandler = (PreProcessHandler) DaxJavaModuleLoader.loadJavaModule(key);
				}
                
                // A handler that neither route finds is logged and left out of the chain, and the
                // build does not fail.
                if (preProcessHandler == null) {
                    logger.log(Level.WARNING, "未发现已开发handler:" + handlersJson.get(i));
                } else {
                	
                	if(item instanceof JSONObject) {
                		preProcessHandler.setParams(((JSONObject) item).getJSONObject(key));
                	}
                	
                    // Runs right after setParams and before any reader, writer or preloaded data
                    // can be set, since those only arrive through the setters after construction.
                    preProcessHandler.initialize();

                    hs.add(preProcessHandler);
                }

                // 用于记录每个Handler的执行时间情况
                JSONObject log = new JSONObject();
                log.put("name", key);
                mHandlerLogs.add(log);
            }
            
            this.handlers = new PreProcessHandler[hs.size()];
            hs.toArray(this.handlers);

        }
    }

    public void setPreLoadDatas(Hashtable<String, PreloadedData> preLoadDatas) {
        for (int i = 0; i < this.handlers.length; i++) {
            this.handlers[i].setPreLoadedData(preLoadDatas);
        }
    }
    
    public void setLogDsWritter(DSLogWritterAdapter dsWritter){
    	for (int i = 0; i < this.handlers.length; i++) {
            this.handlers[i].setLogDsWritter(dsWritter);
        }
    }
    
    
    public void setWritter(DSWritter writter){
    	for(int i =0; i< this.handlers.length; i++){
    		this.handlers[i].setWriter(writter);
    	}
    }
    
    public void setQueryReader(DSReader queryReader) {
        for (int i = 0; i < this.handlers.length; i++) {
            this.handlers[i].setQueryReader(queryReader);
        }
    }
    
    public void setMultiQueryReader(Hashtable<String, DSReader> queryReaders){
    	for (int i = 0; i < this.handlers.length; i++) {
    		this.handlers[i].setMultiQueryReader(queryReaders);
    	}
    }
    
    public void setReader(DSReader queryReader) {
        for (int i = 0; i < this.handlers.length; i++) {
            this.handlers[i].setReader(queryReader);
        }
    }
    
   

    

    public JSONObject preprocess(JSONObject jsonObject) {
        for (int i = 0; i < this.handlers.length; i++) {
            long startTime = System.currentTimeMillis();
            // Each handler receives the object returned by the one before it, so the order in the
            // configuration is the order of execution.
            jsonObject = this.handlers[i].preprocess(jsonObject);
           
            long time = System.currentTimeMillis() - startTime;

            JSONObject log = mHandlerLogs.get(i);
            // getLongValue gives 0 on the first call, so the time accumulates over every document
            // processed.
            long useTime = log.getLongValue("useTime") + time;
            log.put("useTime", useTime);
        }
		return jsonObject;
    }
    
    public void onAllDocumentReadComplete(){
       for (int i = 0; i < this.handlers.length; i++) {
    	   this.handlers[i].onAllDocumentReadComplete();
       }
    }

    public String getLog() {
        String log = "\n";

        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        for (int i = 0; i < mHandlerLogs.size(); i++) {
            JSONObject hLog = mHandlerLogs.get(i);
            String name = hLog.getString("name");
            long useTime = hLog.getLongValue("useTime");
            // 抵消时区偏移，使耗时按HH:mm:ss显示
            useTime -= TimeZone.getDefault().getRawOffset();
            String time = sdf.format(useTime);
            log += name + "  用时：" + time + "\n";
        }

        return log;
    }

}
