/*
 * Maps the config's "source_type" string to a DSReader, either by building one of the built-in
 * reader classes with the whole config or by loading a named module through DaxJavaModuleLoader
 * and casting it. Any exception raised inside is rewrapped into one RuntimeException. This
 * includes a missing or unknown type and any failure in a reader constructor. The new exception's
 * message is a JSON array that holds the stack trace lines and the config.
 */
package com.cylatec.data.DaX.reader;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.utils.DaxJavaModuleLoader;

public class DSReaderFactory {
	
	public static DSReader createDSReader(JSONObject config) {
		
		try {
			
			// A null config throws NullPointerException here. The catch below then wraps it and
			// adds the "config empty" marker string in place of the config.
			String source_type = config.getString("source_type");
			if(source_type==null) {
				throw new RuntimeException("没有source_type!");
			}
			
			// "no_data_module" needs a non-blank module_name. The loaded object must implement
			// DSReader, otherwise the cast fails and the catch handles it.
			if (source_type.equals("no_data_module")) {
				String module_name = config.getString("module_name");
				if (module_name == null || module_name.trim().isEmpty()) {
					throw new RuntimeException("no_data_module必须配置module_name!");
				}
				return (DSReader) DaxJavaModuleLoader.loadJavaModule(module_name);
			}		
			
			if (source_type.equals("mongodb")) {
				
				// For "mongodb", a non-blank itrans_module replaces the default reader with a
				// loaded module. When itrans_module is absent or blank, DSMongoReader is used.
				String itrans_module = config.getString("itrans_module");
				if (itrans_module == null || itrans_module.trim().isEmpty()) {
					return new DSMongoReader(config);
				}
				return (DSReader) DaxJavaModuleLoader.loadJavaModule(itrans_module);		
			}
			if (source_type.equals("excel")) {
				
				return new DSExcelReader(config);
				
			}
			if (source_type.equals("excelS")) {
				
				return new DSExcelReader2(config);
				
			}
			if (source_type.equals("csv")) {
				
				return new DSCSVReader(config);
				
			}
			
			if (source_type.equals("mongodb_qtype")) {
				
				return new DSMongoQtypeReader(config);
				
			}
			if (source_type.equals("excel_list")) {
				
				return new DSExcelListReader(config);
				
			}
			if (source_type.equals("timeaxis")) {
				
				return new DSTimeAxisReader(config);
				
			}
			
			if (source_type.equals("folder")) {
				
				return new DSFolderReader(config);
				
			}
			
			if (source_type.equals("debug")) {
				
				// Only the value stored under "debug_doc" is passed, not the whole config.
				return new DSDebugReader(config.get("debug_doc"));
				
			}
			if (source_type.equals("preloaded_as_reader")) {
				
				return new DSPreloadedDataAsReader(config);
				
			}
			
			if (source_type.equals("mongodb_tasks")) {
				
				return new DSMongoTasksReader(config);
				
			}
			
			if (source_type.equals("mysql")) {
				
				return new DSMysqlReader(config);
				
			}
			
			if (source_type.equals("mongodb_tablelist")) {
				
				return new DSMongoTableListReader(config);
				
			}
			
			if (source_type.equals("excel_list_code_count")) {
				
				return new DSExcelCodeCountReader(config);
				
			}
			
			if (source_type.equals("mongodb_list")) {
				
				return new DSMongoDBListReader(config);
				
			}
			
			if (source_type.equals("json_files")) {
				
				return new DSJsonFilesReader(config);
				
			}
			
			throw new RuntimeException("unsupported source_type: "+source_type);
		}
		catch(Exception e) {
			
			// Message layout: element 0 is an array starting with e.toString() and followed by
			// each stack frame, and element 1 is the config or a marker string. The original
			// exception is kept as the cause.
			JSONArray errorLines = new JSONArray();
			StackTraceElement stackTrace[] = e.getStackTrace();
			errorLines.add(e.toString());
			for(int i = 0;i<stackTrace.length;i++) {
				errorLines.add(stackTrace[i].toString());
			}
			
			JSONArray errorInfo = new JSONArray();
			errorInfo.add(errorLines);
			if(config != null) {
				errorInfo.add(config);
			}else {
				errorInfo.add("配置文件为空!!!");
			}
			
			throw new RuntimeException(errorInfo.toJSONString(),e);
			
		}
		
	}

}
