/*
 * Recursively gathers every file under filedir whose lowercase name ends in ".json", before any
 * reading starts. Each nextDocument call then parses the next file into a JSONObject that keeps
 * the file's key order. The total is known from the start, and close drops the list.
 */
package com.cylatec.data.DaX.reader;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.File;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;

public class DSJsonFilesReader extends AbsDSReader {
	@Override
	public boolean isDBTask() {
		return false;
	}

	private ArrayList<File> allFiles;
	private int readCount = 0;

	public DSJsonFilesReader(JSONObject config) throws Exception {
		super(config);
		allFiles = new ArrayList<File>();
		String dir = config.getString("filedir");
		if (dir == null) {
			throw new RuntimeException("can't find filedir");
		}
		File srcDir = new File(dir);
		// filedir must exist and must not be a plain file; otherwise construction fails.
		if (srcDir.exists() && srcDir.isFile() == false) {
			loadJsonFiles(srcDir);
		} else {
			throw new RuntimeException("filedir not exists or filedir is file not directory");
		}
	}

	/**
	 * Depth-first: a directory's entries are visited in listFiles order, and each subdirectory is
	 * finished before the next sibling.
	 */
	private void loadJsonFiles(File srcDir) {
		if (srcDir == null) {
			return;
		}
		if (srcDir.isDirectory()) {
			File[] files = srcDir.listFiles();
			for (int i = 0; i < files.length; i++) {
				loadJsonFiles(files[i]);
			}
		} else {
			String fileName = srcDir.getName().toLowerCase();
			if (fileName.endsWith(".json")) {
				allFiles.add(srcDir);
			}
		}
	}

	@Override
	public JSONObject nextDocument() throws Exception {
		if (readCount < allFiles.size()) {
			// readFileToString without a charset argument decodes with the platform default
			// charset.
			JSONObject document = JSON.parseObject(FileUtils.readFileToString(allFiles.get(readCount)),
					Feature.OrderedField);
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
		allFiles = null;
	}

	@Override
	public void verifyConfig(JSONObject configRoot) {

	}

	@Override
	public Object getConnection() {

		return null;
	}

}
