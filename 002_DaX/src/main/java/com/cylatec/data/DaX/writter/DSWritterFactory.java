/*
 * Builds a writer from a config according to its source_type value, and also offers no-op and
 * print-only writers. Only the excel writer receives the optional pipe writer. Every failure
 * during construction, including an unknown or absent type, is rethrown as a RuntimeException. Its
 * message is a JSON text that carries code "1", the error and stack lines, and the config itself.
 */
package com.cylatec.data.DaX.writter;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.path.Router;

import java.util.Hashtable;

public class DSWritterFactory {
	/**
	 * Ignores every call; returned when a config has no source_type and holds nothing or only
	 * reader_filename_obj.
	 */
	public static class DSDummyWritter implements DSWritter {

		@Override
		public void writeAtomData(Hashtable<String, Object> keys, Object data, Router router) {
		}

		@Override
		public void onOneDocTransComplete(Hashtable<String, Object> keys, Router router) {
		}

		@Override
		public void onAllComplete() {
		}

		@Override
		public void close() {
		}

		@Override
		public void initialize() {
		}

		@Override
		public Object getConnection() {
			return null;
		}
		
	}
	
	/**
	 * Prints each non-null value with its router to standard output; the completion callbacks do
	 * nothing.
	 */
	public static class DSDebugDummyWritter implements DSWritter{

		@Override
		public void writeAtomData(Hashtable<String, Object> keys, Object data, Router router) {
			if(data != null) {
				System.out.println(router + " | " + data.toString());
			}
		}

		@Override
		public void onOneDocTransComplete(Hashtable<String, Object> keys, Router router) {
		}

		@Override
		public void onAllComplete() {
		}

		@Override
		public void close() {
		}

		@Override
		public void initialize() {
		}

		@Override
		public Object getConnection() {
			return null;
		}
		
	}

	/**
	 * Ignores every call, like DSDummyWritter; chosen by source_type "empty".
	 */
	public static class DSEmptyWritter implements DSWritter {
		@Override
		public void writeAtomData(Hashtable<String, Object> keys, Object data, Router router) {
			//do nothing
		}

		@Override
		public void onOneDocTransComplete(Hashtable<String, Object> keys, Router router) {
			//do nothing
		}

		@Override
		public void onAllComplete() {
			//do nothing
		}

		@Override
		public void close() {
			//do nothing
		}

		@Override
		public void initialize() {
			//do nothing
		}

		@Override
		public Object getConnection() {
			return null;
		}
	}
	
	public static DSWritter createWritter(JSONObject config) {
		return createWritter(config, null);
	}
	
	public static DSWritter createWritter(JSONObject config, DSWritter pipeWritter) {
		try {
			String source_type = config.getString("source_type");
			if(source_type == null) {
				// A config that is empty, or whose only key is reader_filename_obj, gets a no-op
				// writer instead of an error.
				if(config.size() == 0 || (config.size() == 1 && config.containsKey("reader_filename_obj"))) {
					return createDummyWritter();
				}
				throw new RuntimeException("没有source_type!");
			}

			if(source_type.equals("empty")) {
				return new DSEmptyWritter();
			} else if(source_type.equals("excel")) {
				return new DSExcelWritter(config, pipeWritter);
			} else if(source_type.equals("csv")) {
				return new DSCsvWritter(config);
			} else if(source_type.equals("mongodb")) {
				return new DSMongoWritter(config);
			} else if(source_type.equals("mysql")) {
				return new DSMysqlWritter(config);
			} else if(source_type.equals("file")) {
				return new DSFileWritter(config);
			} else if (source_type.equals("mongodb_qtype")) {
				return new DSMongoQTypeWritter(config);
			} else if(source_type.equals("text")) {
				return new DSTextWritter(config);
			}else if(source_type.equals("debug")) {
				return new DSDebugDummyWritter();
			}

			// Type names are matched case-sensitively, so a value such as "Excel" ends up here.
			throw new RuntimeException("unsupported source_type: " + source_type);
		} catch (Exception e) {
		 	// The caught error, the missing-type one included, becomes error lines: first the
		 	// exception text, then one line per stack frame.
		 	JSONArray errorLines = new JSONArray();
			StackTraceElement[] stackTrace = e.getStackTrace();
			errorLines.add(e.toString());
			
			for(int i=0;i<stackTrace.length;i++) {
				errorLines.add(stackTrace[i].toString());
			}
			
			JSONObject result = new JSONObject();
			result.put("code", "1");
			JSONObject errorInfo = new JSONObject();
			errorInfo.put("error", errorLines);
			result.put("message",errorInfo);
			result.put("config", config);
			throw new RuntimeException(result.toJSONString(),e);		
		}
	}
	
	public static DSWritter createDummyWritter() {
		return new DSDummyWritter();
	}	
}
