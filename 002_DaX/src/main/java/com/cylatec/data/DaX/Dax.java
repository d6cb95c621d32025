/*
 * Runs one configured data transfer at a time. runTrans builds pre-readers, the main reader,
 * optional query readers, a pipe writer, the main writer and a log writer from the datasources
 * section, then streams each read document through the PreProcessor and the DataDispatcher.
 * Pre-read sources are loaded fully into memory first, because preprocessing and routing look up
 * that data. Counters, flags and the last document live on one shared instance, so the getters
 * report the running or last task. Readers that are database tasks skip the document loop and run
 * their own job; afterwards readers and writers are closed, a task log file is written and an
 * optional email is sent.
 */
package com.cylatec.data.DaX;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.dispatch.DataDispatcher;
import com.cylatec.data.DaX.preprocess.PreProcessor;
import com.cylatec.data.DaX.preprocess.PreloadedData;
import com.cylatec.data.DaX.reader.DSDBTasker;
import com.cylatec.data.DaX.reader.DSExcelReader;
import com.cylatec.data.DaX.reader.DSExcelReader2;
import com.cylatec.data.DaX.reader.DSMongoTasksReader;
import com.cylatec.data.DaX.reader.DSReader;
import com.cylatec.data.DaX.reader.DSReaderFactory;
import com.cylatec.data.DaX.tools.Email;
import com.cylatec.data.DaX.utils.FileHelper;
import com.cylatec.data.DaX.writter.DSLogWritterAdapter;
import com.cylatec.data.DaX.writter.DSWritter;
import com.cylatec.data.DaX.writter.DSWritterFactory;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Dax {

	private static Logger logger = Logger.getLogger(Dax.class.getSimpleName());
	
	/**
	 * When false and a server is passed in, runTrans stops that server and exits the process once
	 * the task ends.
	 */
	private static boolean runningForever = true;
	private static Dax instance = null;
	/**
	 * Static flag guarded by synchronized(this) on the singleton; while set, another runTrans call
	 * returns false at once.
	 */
	private static boolean running = false;
	
	private String taskName = null;
	/**
	 * -1 means the total is not yet known; it is taken from reader.getTotalCount before the loop
	 * and again after every read.
	 */
	private long currentTaskTotalCount = -1;
	private long currentTaskReadCount = 0;
	private long currentTaskWriteCount = 0;
	private boolean lastTaskComplete = false;
	private JSONObject lastDocument = null;
	/**
	 * Filled only in debug mode: index 0 is a clone of the document as read, index 1 the result of
	 * preprocessing, which is null when preprocessing dropped it.
	 */
	private JSONObject[] lastDocPreAndAfterPre = new JSONObject[2];
	/**
	 * Fetched lazily from dbTasker on the first status query and kept until the next reset.
	 */
	private CopyOnWriteArrayList<String> dbTaskOutputLines = null;
	private CopyOnWriteArrayList<String> dbTaskErrorLines = null;
	/**
	 * Non-null only while a database-task reader runs; the getters lock on it, and it is cleared
	 * under the same reader's lock.
	 */
	private DSDBTasker dbTasker = null;
	
	private boolean isLastBeDBTask = false;
	private boolean isLastBeDebugMode = false;
	private String mTaskLog;
	private SimpleDateFormat mSDF;
	
	private Dax() {}
	
	public static Dax getInstance() {
		if (instance == null) {
			instance = new Dax();
		}
		return instance;
	}
	
	public boolean isRunning() {
		return running;
	}

	public static void setRunningForever(boolean runningForever) {
		Dax.runningForever = runningForever;
	}

	public long getCurrentTaskReadCount() {
		return currentTaskReadCount;
	}

	public long getCurrentTaskTotalCount() {
		return currentTaskTotalCount;
	}

	public long getCurrentTaskWriteCount() {
		return currentTaskWriteCount;
	}

	public String getTaskName() {
		return taskName;
	}

	public boolean isLastTaskComplete() {
		return lastTaskComplete;
	}

	public boolean isLastBeDBTask() {
		return isLastBeDBTask;
	}
	
	/**
	 * Returns the newest output line of the database task, or "" when no task or no lines are
	 * available.
	 */
	public String getDBTaskLastOutputLine() {
		if (dbTasker != null && dbTaskOutputLines == null) {
			synchronized (dbTasker) {
				dbTaskOutputLines = dbTasker.getDBTaskNormalOutputLines();
			}
		}
		if (dbTaskOutputLines != null && dbTaskOutputLines.size() > 0) {
			return dbTaskOutputLines.get(dbTaskOutputLines.size() - 1);
		}
		return "";
	}

	public boolean isLastBeDebugMode() {
		return isLastBeDebugMode;
	}

	public JSONObject[] getLastDocPreAndAfterPre() {
		return lastDocPreAndAfterPre;
	}

	/**
	 * Copies the cached error lines into a new JSONArray; returns null when no database task has
	 * supplied a list.
	 */
	public JSONArray getDbTaskErrorLines() {
		if (dbTasker != null && dbTaskErrorLines == null) {
			synchronized (dbTasker) {
				dbTaskErrorLines = dbTasker.getDBTaskErrorLines();
			}
		}
		if (dbTaskErrorLines != null) {
			JSONArray errorLines = new JSONArray();
			for (int i = 0; i < dbTaskErrorLines.size(); i++) {	
				errorLines.add(dbTaskErrorLines.get(i));	
			}
			return errorLines;
		}return null;
	}
	
	/**
	 * Clears per-task state at each start; lastDocument and lastDocPreAndAfterPre are not cleared
	 * and keep the previous task's values until overwritten.
	 */
	private void reset() {
		taskName = "";
		lastTaskComplete = false;
		currentTaskReadCount = 0;
		currentTaskTotalCount = -1;
		currentTaskWriteCount = 0;
		dbTaskOutputLines = null;
		dbTaskErrorLines = null;
		dbTasker = null;
		isLastBeDBTask = false;
		isLastBeDebugMode = false;
	}
	
	public JSONObject getLastDocument() {
		return lastDocument;
	}
	
	private void loadPreloadedDataIfConfiged(Hashtable<String, PreloadedData> preLoadDatas, JSONObject readerConfig){
		
		String source_type = readerConfig.getString("source_type");
		
		if (source_type != null && source_type.equals("preloaded_as_reader")) {//输入源配置为预装载文件
			if (readerConfig.getString("preloaded_data") == null || readerConfig.getString("preloaded_data").isEmpty()) {
				throw new RuntimeException("预装载输入源必需设置preloaded_data参数，指向一个预装载数据!");
			}
			if (readerConfig.getString("preloaded_data").charAt(0) != '@') {
				throw new RuntimeException("预装载输入源必需设置preloaded_data参数必需以@开头, 表示指向之意!");
			}
			if (preLoadDatas.get(readerConfig.getString("preloaded_data").substring(1)) == null) {
				throw new RuntimeException("预装载preloaded_data指向的预装载数据不存在，请检查" + readerConfig.getString("preloaded_data") + "是否的确预装载了!");
			}
			readerConfig.put("preloaded_data_instance", preLoadDatas.get(readerConfig.getString("preloaded_data").substring(1)));
		}
		
	}
	
	/**
	 * routers must sit at the top level of the config; nesting them under datasources is rejected.
	 */
	private void checkConfig(JSONObject config) {
		if (config != null && config.containsKey("datasources") && config.getJSONObject("datasources").containsKey("routers")) {
			throw new RuntimeException("严重错误，routers配置在了datasources里!!! 需要把routers移出去!!!");
		}
	}
	
	/**
	 * Returns false without doing anything when a task is already running, true after a finished
	 * task, and rethrows any failure; config must contain datasources.reader, and nanoHTTPD may be
	 * null.
	 */
	public boolean runTrans(JSONObject config, NanoHTTPD nanoHTTPD) throws Exception {
		
		// Checking and setting the flag under one lock keeps two callers from both starting.
		synchronized (this) {
			if (running) {
				return false;
			}
			running = true;
		}
		
		reset();
		
		taskName = config.getString("taskname");
		isLastBeDebugMode = config.getBooleanValue("debug");
        // An empty name keeps the log text and the log file name below usable.
        if (taskName == null) {
        	taskName = "";
        }
		mSDF= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");	
		mTaskLog="\n任务："+taskName+" \n开始时间："+mSDF.format(new Date());
		System.out.println(mTaskLog);

		DSWritter dsWritter = null; //这是最要紧的writter,及时报错
		DSLogWritterAdapter logDsWritter = null; //这个主要保存结果日志，不能影响主任务中断，一般都使用DummyWritter
		DSReader queryReader = null;
		DSReader reader = null;
		DSWritter dsPipeWritter = null;
		Hashtable<String, DSReader> mutiQueryReaders = new Hashtable<String, DSReader>();
		boolean taskDone = false; //任务是否正常结束
		
		try {
			checkConfig(config);
			// Collects Excel file-name info under keys prereaders, reader and query_reader; every
			// writer config later gets it as reader_filename_obj.
			JSONObject excelReaderFilenameObj = new JSONObject();

			// prehandlers are only taken from datasources.reader.prehandlers.
			if (config.getJSONObject("datasources").getJSONArray("prehandlers") != null) {
				throw new RuntimeException("prehandlers必须写在reader里!");
			}
			JSONArray handlersArray = config.getJSONObject("datasources").getJSONObject("reader").getJSONArray("prehandlers");
			PreProcessor preProcessor = new PreProcessor(handlersArray);
			
			DataDispatcher dataDispatcher = new DataDispatcher();
			//由于对象创建有先后顺序问题的问题存在，所以routers必须是放在datasources外,由dispatcher统管
			dataDispatcher.loadRouters(config.getJSONArray("routers"));
			//在路由和激活处理中，会使用到预读文件的数据，所以需要进行预读
			JSONObject preReadersConfig = config.getJSONObject("datasources").getJSONObject("pre_readers");
			Hashtable<String, PreloadedData> preLoadDatas = new Hashtable<String, PreloadedData>();
			// Each pre-reader is drained into a list and closed before the next one, and before
			// the main reader is created.
			if (preReadersConfig != null) {
				Set<String> keys = preReadersConfig.keySet();
				JSONObject prereaderFilenameObj = new JSONObject();
				excelReaderFilenameObj.put("prereaders", prereaderFilenameObj);
				for (String key : keys) {
					DSReader preReader = DSReaderFactory.createDSReader(preReadersConfig.getJSONObject(key));
					String hashkeyPath = preReadersConfig.getJSONObject(key).getString("hashkey_path");
					String keySplitChars = preReadersConfig.getJSONObject(key).getString("key_split_chars");
					ArrayList<JSONObject> data = new ArrayList<JSONObject>();
					JSONObject doc = null;
					while ((doc = preReader.nextDocument()) != null) {
						data.add(doc);
					}					
					preReader.close();	
					if (preReader instanceof DSExcelReader) {
						prereaderFilenameObj.put(key, ((DSExcelReader) preReader).getFilenameObj());
					} else if (preReader instanceof DSExcelReader2) {
						prereaderFilenameObj.put(key, ((DSExcelReader2) preReader).getFilenameObj());
					}
					// The PreloadedData is keyed by the pre_readers entry name, which is the name
					// '@' references resolve against.
					preLoadDatas.put(key, new PreloadedData(data, hashkeyPath, keySplitChars));
				}
			}
			//将预装载的数据交给预处理器
			preProcessor.setPreLoadDatas(preLoadDatas);
			//将预装载的数据交给数据分配器
			dataDispatcher.setPreLoadedDatas(preLoadDatas);
			
			
			JSONObject readerConfig = config.getJSONObject("datasources").getJSONObject("reader");		
			// Has to run before createDSReader so the reader config already carries the resolved
			// instance.
			loadPreloadedDataIfConfiged(preLoadDatas, readerConfig);			
			reader = DSReaderFactory.createDSReader(readerConfig);
			// verifyConfig receives the whole request, not just the reader section.
			reader.verifyConfig(config);
			if (reader instanceof DSExcelReader) {
				excelReaderFilenameObj.put("reader", ((DSExcelReader) reader).getFilenameObj());
			} else if (reader instanceof DSExcelReader2) {
				excelReaderFilenameObj.put("reader", ((DSExcelReader2) reader).getFilenameObj());
			}

			JSONObject queryReaderConfig = config.getJSONObject("datasources").getJSONObject("query_reader");
			if (queryReaderConfig != null) {
				queryReader = DSReaderFactory.createDSReader(queryReaderConfig);
				dataDispatcher.setQueryReader(queryReader);
				preProcessor.setQueryReader(queryReader);
				if (queryReader instanceof DSExcelReader) {
					excelReaderFilenameObj.put("query_reader", ((DSExcelReader) queryReader).getFilenameObj());
				} else if (queryReader instanceof DSExcelReader2) {
					excelReaderFilenameObj.put("query_reader", ((DSExcelReader2) queryReader).getFilenameObj());
				}
			}
			
			// Each named query reader is handed to the preprocessor under its key and closed in
			// the finally block.
			JSONObject queryReadersConfig = config.getJSONObject("datasources").getJSONObject("query_readers");
			if (queryReadersConfig != null) {
				Set<String> keys = queryReadersConfig.keySet();
				for (String key: keys) {
					JSONObject qReaderConfig = queryReadersConfig.getJSONObject(key);
					DSReader qReader = DSReaderFactory.createDSReader(qReaderConfig);
					mutiQueryReaders.put(key, qReader);
				}
			}
			preProcessor.setMultiQueryReader(mutiQueryReaders);
			
			JSONObject writterConfig = config.getJSONObject("datasources").getJSONObject("writter");
			if (writterConfig != null) {
				//创建pipe writter
				JSONObject pipeWritterConfig = config.getJSONObject("datasources").getJSONObject("pipe_writter");
				// The pipe writer is created and initialized first because the main writer is
				// built with it.
				if (pipeWritterConfig != null) {
					pipeWritterConfig.put("reader_filename_obj", excelReaderFilenameObj);
					dsPipeWritter = DSWritterFactory.createWritter(pipeWritterConfig);
					dsPipeWritter.initialize();
				}
				writterConfig.put("reader_filename_obj", excelReaderFilenameObj);
				dsWritter = DSWritterFactory.createWritter(writterConfig, dsPipeWritter);
				dsWritter.initialize();
				//dataDispatcher的数据一般由preprocessor转过来的，所以这里不用给writter其实也成
				dataDispatcher.setDsWritter(dsWritter);
			}
			// Without log_writter a dummy writer is wrapped, so logDsWritter is non-null from here
			// on.
			JSONObject logWritterConfig = config.getJSONObject("datasources").getJSONObject("log_writter");
			if (logWritterConfig != null) {
				logWritterConfig.put("reader_filename_obj", excelReaderFilenameObj);
				logDsWritter = new DSLogWritterAdapter(DSWritterFactory.createWritter(logWritterConfig));
				logDsWritter.initialize();
			} else {
				logDsWritter = new DSLogWritterAdapter(DSWritterFactory.createDummyWritter());
			}
			dataDispatcher.setLogDsWritter(logDsWritter);
			preProcessor.setLogDsWritter(logDsWritter);
			preProcessor.setWritter(dsWritter);
			reader.setLogDsWritter(logDsWritter);
			preProcessor.setReader(reader);

			// Database-task readers run their own job; no writer is required and the document loop
			// is skipped.
			if (reader.isDBTask()) { //处理无writter的单纯数据库导入任务
				isLastBeDBTask = true;
				dbTasker = (DSDBTasker)reader;
				try {
					((DSDBTasker)reader).doDBTask(config);
				}catch(Exception e) {
					throw e;
				}finally {
					try {reader.close();} catch(Exception e) {}; //一定记住关闭打开的文件句柄
					lastTaskComplete = true;
					// Locks the reader, the same object the status getters lock on, while clearing
					// the reference.
					synchronized (reader) {
						dbTasker = null;
					}
				}
			} else {
				// Any other task needs datasources.writter.
				if (writterConfig == null) {
					throw new RuntimeException("没有正确配置writter: 请检查datasources.writter配置是否存在!");
				}
				
				boolean isDummyWritter = dsWritter instanceof DSWritterFactory.DSDummyWritter;
				boolean isDebugWritter = dsWritter instanceof DSWritterFactory.DSDebugDummyWritter;
				
				currentTaskTotalCount = reader.getTotalCount();; //总数分配
				logger.log(Level.INFO, "currentTaskTotalCount: " + currentTaskTotalCount);
				
				// With a dummy main writer the loop is skipped unless the reader is a tasks
				// reader; onAllDocumentComplete is still called below.
				if (!isDummyWritter || reader instanceof DSMongoTasksReader) {
					JSONObject doc = null;
					while ((doc = reader.nextDocument()) != null) {
						JSONObject preDoc = null;
						// The clone keeps the document as read even if preprocess changes it.
						if (isLastBeDebugMode) {
							preDoc = doc.clone();
						}
						currentTaskReadCount++; //读数累加
						currentTaskTotalCount = reader.getTotalCount();
						if (isDebugWritter) {
							System.out.println("debug pre: " + doc);
						}
						doc = preProcessor.preprocess(doc);
						lastDocument = doc;
						if (isLastBeDebugMode) {
							lastDocPreAndAfterPre[0] = preDoc;
							lastDocPreAndAfterPre[1] = doc;
						}
						
						if (doc != null) {
							if (isDebugWritter) {
								System.out.println("debug post: " + doc);
							}
							dataDispatcher.dispatch(doc); //分发数据
						} else {
							if (logDsWritter != null) {
								logDsWritter.onOneDocTransComplete(null, null);
							}
						}
						currentTaskWriteCount++; //写数累加
						System.out.println("count: " + currentTaskWriteCount);
						// Fires at counts 1, 1001, 2001 and so on: a GC request followed by a 300
						// ms pause.
						if (currentTaskWriteCount % 1000 == 1) {
							System.gc();
							try {
								Thread.sleep(300);
							} catch (Exception e) {}
						}
					}
					preProcessor.onAllDocumentReadComplete();
				}
				dataDispatcher.onAllDocumentComplete();
				lastTaskComplete = true;
				//这一句，一定要设置，否则下一次的任务数据就会混乱
				if (!runningForever && nanoHTTPD != null) {
					try {Thread.sleep(10000);} catch (Exception e) {};
				}
			}
			long endTime = System.currentTimeMillis();
			mTaskLog+=preProcessor.getLog();
			mTaskLog+="结束时间："+mSDF.format(endTime)+"\n\n";
			System.out.println("任务:"+taskName+" 完成");
			System.out.println(mTaskLog);

			// The end time becomes a 12-digit yyMMddHHmmss stamp: its first six digits name the
			// day folder under ./taskLogs, and its last six name the file when taskName is empty,
			// else taskName.txt is used.
			mSDF.applyPattern("yyMMddHHmmss");
			String time=mSDF.format(endTime);
			String fileName = "".equals(taskName)? time.substring(6): taskName;
			fileName=fileName+".txt";

			String logFolder = "./taskLogs/"+time.substring(0,6);
			String logPath = logFolder+"/"+fileName;
			// taskName comes from the request, so names resolving outside the day folder, such as
			// ones containing "../", are not written; only a warning is logged.
			if (isInsideFolder(new File(logFolder), new File(logPath))) {
				FileHelper.WriteStrng2File(mTaskLog,logPath,true,true);
			} else {
				logger.log(Level.WARNING, "任务日志路径无效: " + logPath);
			}
			//发邮件通知写入导入结果日志
			JSONObject email = config.getJSONObject("email");

			sendEmail(email);
			// Set only after logging and email succeed; it decides the exit code below.
			taskDone = true;

		} catch (Exception e) {
			if (!runningForever && nanoHTTPD != null) {
				e.printStackTrace(); //进程将退出, 错误不会再传给调用者
			}
			throw e;
		}finally {
			// Each close has its own try so one failure does not stop the remaining closes.
			try {reader.close();} catch(Exception e) {}
			try {dsWritter.close();} catch(Exception e) {}//关闭主writter
			if (logDsWritter != null) {
				try {logDsWritter.close();} catch(Exception e) {}//关闭不一定执行的log时不要影响到原来的log输出现象
			}
			if (queryReader != null) {
				try {queryReader.close();} catch(Exception e) {}
			}	
			if (dsPipeWritter != null) {
				try {dsPipeWritter.close();} catch(Exception e) {}
			}	
			Set<String> keys = mutiQueryReaders.keySet();
			for (String key: keys) {
				try {mutiQueryReaders.get(key).close();} catch(Exception e) {}
			}	
			// With runningForever false and a server present, the server is stopped and the
			// process exits with 0 on success or 1 otherwise, before running is cleared.
			if (!runningForever) {
				try {
					if (nanoHTTPD != null) {
						nanoHTTPD.closeAllConnections();
						nanoHTTPD.stop();
					}
				}catch(Exception e) {};
				if (nanoHTTPD != null) {
					System.exit(taskDone ? 0 : 1);
				}
			}
			synchronized (this) {
				running = false;
			}
		}
	
		return true;
	}

	public void d(Hashtable<String, JSONArray> predifinedArrs) {
	}

	/**
	 * Appending the separator keeps a sibling such as /logs/abc from matching base /logs/ab.
	 */
	private static boolean isInsideFolder(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(basePath);
	}
	/**
	 * Does nothing when the config is empty, has no receivers, or the receivers resolve to "".
	 * Receiver and cc lists are resolved through Email.getContacts with the contact table, and
	 * subject ("任务完成:" plus taskName) and content (the task log) are filled in only when absent;
	 * the passed config object itself is changed.
	 */
	private void sendEmail(JSONObject emailConfig){
		if(emailConfig==null||emailConfig.isEmpty()) return;

		JSONArray receivers = emailConfig.getJSONArray("receiver");
		if(receivers==null || receivers.size()==0) return;
		JSONObject contacts = Email.getContacts();
		String receiver = Email.getContacts(receivers,contacts);
		if("".equals(receiver)) return;

		System.out.println("--发送邮件--");

		String cc = Email.getContacts(emailConfig.getJSONArray("cc"),contacts);
		String subject=emailConfig.getString("subject");
		emailConfig.put("receiver",receiver);
		emailConfig.put("cc", cc);
		if(subject==null)
			emailConfig.put("subject","任务完成:"+taskName);
		if(emailConfig.getString("content")==null)
			emailConfig.put("content",mTaskLog);
		JSONObject mail = Email.getDefaultConfig(emailConfig);
		Email email = new Email();
		email.sendEmail(mail);

		System.out.println("--发送邮件结束--");



	}
}
