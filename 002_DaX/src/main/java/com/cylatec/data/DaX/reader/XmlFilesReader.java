/*
 * Collects every file whose name ends in ".xml", ignoring case, from the whole tree under
 * "filedir" at construction. nextDocument then converts one file per call to JSON through
 * XML2JSON. readCount is both the index of the next file and the number of documents returned.
 */
package com.cylatec.data.DaX.reader;

import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.utils.XML2JSON;

import java.io.File;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;

public class XmlFilesReader extends AbsDSReader{
	
	
	private ArrayList<File> allFiles;
	private int readCount = 0;

	public XmlFilesReader(JSONObject config) throws Exception {
		super(config);
		allFiles = new ArrayList<>();
		String dir = config.getString("filedir");
		if(dir == null) {
			throw new RuntimeException("can't find filedir");
		}
		File srcDir = new File(dir);
		// A missing path or a plain file is rejected, so only a directory gets through.
		if(!srcDir.exists()||srcDir.isFile()) {
			throw new RuntimeException("filedir not exists or filedir is file not directory");
		}
		loadXMLFiles(srcDir);
		
	}

	private void loadXMLFiles(File srcDir) {
		
		if(srcDir == null) {
			return;
		}
		if(srcDir.isDirectory()) {
			File files[] = srcDir.listFiles();
			for(int i = 0;i<files.length;i++) {
				loadXMLFiles(files[i]);
			}
		}else {
			String fileName = srcDir.getName().toLowerCase();
			if(fileName.endsWith(".xml")) {
				allFiles.add(srcDir);
			}
		}
	}
	@Override
	public JSONObject nextDocument() throws Exception {
		if(readCount<allFiles.size()) {
			// readFileToString with no charset uses the platform default encoding. readCount
			// advances only after a conversion succeeds, so a file that fails throws again on the
			// next call.
			JSONObject document = XML2JSON.toJSON(FileUtils.readFileToString(allFiles.get(readCount)));
			readCount++;
			return document;
		}
		return null;
	}

	@Override
	public long getTotalCount() {
		return allFiles.size();
	}

	@Override
	public long getReadCount() {
		return readCount;
	}

	@Override
	public void close() {
		// Drops the file list, after which nextDocument and getTotalCount see a null list.
		allFiles = null;
	}

	@Override
	public void verifyConfig(JSONObject configRoot) {
		
	}

	@Override
	public boolean isDBTask() {
		return false;
	}

	@Override
	public Object getConnection() {
		return null;
	}

}
