/*
 * Base for tasks that read no source documents. doDBTask hands the config to the subclass's
 * doNoDataTask, and the reader methods report no data: counts of -1, a null document and a null
 * connection. Subclasses that start a child process call readProcessOutput. It echoes every line
 * and keeps the latest lines of stdout and stderr in capped lists, which callers get through the
 * getters.
 */
package com.cylatec.data.DaX.itrans;

import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.reader.AbsDSReader;
import com.cylatec.data.DaX.reader.DSDBTasker;
import com.cylatec.data.DaX.writter.DSLogWritterAdapter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class INoDataModule extends AbsDSReader implements DSDBTasker {
	
	/**
	 * 启动其它ITrans模块进行数据写dbtask时返回的成功值
	 */
	protected static final int SUCCESS = 0;

	//普通结果输出
	protected CopyOnWriteArrayList<String> normalOutputLines = new CopyOnWriteArrayList<String>();
	
	//错误输出
	protected CopyOnWriteArrayList<String> errorLines = new CopyOnWriteArrayList<String>();


	protected DSLogWritterAdapter logDswritter;


	@Override
	public CopyOnWriteArrayList<String> getDBTaskErrorLines() {
		return errorLines;
	}


	@Override
	public CopyOnWriteArrayList<String> getDBTaskNormalOutputLines() {
		return normalOutputLines;
	}

	@Override
	public void verifyConfig(JSONObject configRoot) {

	}
	
	@Override
	public void doDBTask(JSONObject config) throws Exception {
		this.doNoDataTask(config);
	}
	
	/**
	 * 继承类要实现的不带读源数据写数据流程的任务实现接口
	 * @param config 配置信息
	 */
	protected abstract void doNoDataTask(JSONObject config) throws Exception;

	/**
	 * 读取外部进程的输出
	 * @param process 外部进程
	 */
	protected void readProcessOutput(Process process) {
		//错误输出另起线程读取, 以免错误输出写满时外部进程阻塞
		Thread errorReader = new Thread(() -> read(process.getErrorStream(), System.err, false));
		errorReader.start();
		// Stdout is read on this thread until end of stream, and the join then waits for stderr
		// too, so both lists are complete when this returns.
		read(process.getInputStream(), System.out, true);
		try {
			errorReader.join();
		} catch (InterruptedException e) {
			// Restores the interrupt flag so callers can still see it; the stderr lines may then
			// be incomplete.
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * 读取外部进程的某个输出流
	 * @param inputStream 要读取的输出流
	 * @param out 对应的输出打印流，如：System.out
	 * @param isNormalOut 是否为标准结果输出
	 */
	protected void read(InputStream inputStream, PrintStream out, boolean isNormalOut) {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
			String line;
			while ((line = reader.readLine()) != null) {
				if (isNormalOut) {
					synchronized (normalOutputLines) {
						// Trims before adding, so each list keeps at most the 501 most recent
						// lines: at 501 one old line is dropped, and the new line makes 501 again.
						while(normalOutputLines.size() > 500) {
							normalOutputLines.remove(0);
						}
						normalOutputLines.add(line);
					}
				}
				else {
					synchronized (errorLines) {
						while(errorLines.size() > 500) {
							errorLines.remove(0);
						}
						errorLines.add(line);
					}
				}
				out.println(line);
			}
		}
		catch (IOException e) {
			// A read error ends the loop for this stream; the finally block still closes it.
			e.printStackTrace();
		}
		finally {
			try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public boolean isDBTask() {
		return true;
	}
	
	@Override
	public Object getConnection() {
		return null;
	}


	@Override
	public void setLogDsWritter(DSLogWritterAdapter dsWritter) {
		this.logDswritter = dsWritter;
	}


	public DSLogWritterAdapter getLogDswritter() {
		return logDswritter;
	}


	@Override
	public long getReadCount() {
		return -1;
	}


	@Override
	public long getTotalCount() {
		return -1;
	}

	@Override
	public JSONObject nextDocument() throws Exception {
		return null;
	}


	@Override
	public final void close() {
		
	}
	
}
