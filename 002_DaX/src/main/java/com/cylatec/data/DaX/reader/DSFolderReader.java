/*
 * Lists the direct entries of the rootPath directory once, at construction, and returns one
 * {"path": absolute path} document per entry in listFiles order. Subdirectories come back as
 * entries and are not entered. mIndex starts at -1, so the read count is mIndex+1.
 */
package com.cylatec.data.DaX.reader;

import com.alibaba.fastjson.JSONObject;

import java.io.File;

public class DSFolderReader extends AbsDSReader {

	@Override
	public boolean isDBTask() {
		return false;
	}

	private String mRootPath;
	/**
	 * Index of the last returned entry, or -1 before the first call.
	 */
	private int mIndex;
	private File[] mFiles;

	public DSFolderReader(JSONObject config) throws Exception {
		super(config);
		mRootPath = config.getString("rootPath");
		if (mRootPath == null) {
			throw new Exception("参数rootPath(根目录)不能为空");
		}
		mIndex = -1;
		loadFile();
	}

	private void loadFile() throws Exception {
		File file = new File(mRootPath);
		if (!file.exists() || file.isDirectory() == false) {
			throw new Exception(mRootPath + " 不存在或不是目录");
		}
		mFiles = file.listFiles();
	}

	@Override
	public JSONObject nextDocument() throws Exception {
		// With 3 entries and mIndex 2, 3 >= 3 returns null, which ends reading.
		if (mIndex + 1 >= mFiles.length) {
			return null;
		}
		mIndex++;
		String path = mFiles[mIndex].getAbsolutePath();
		JSONObject json = new JSONObject();
		json.put("path", path);
		return json;
	}

	@Override
	public void verifyConfig(JSONObject configRoot) {
	}

	@Override
	public long getTotalCount() {
		return mFiles.length;
	}

	@Override
	public long getReadCount() {
		return mIndex + 1;
	}

	@Override
	public void close() {

	}

	@Override
	public Object getConnection() {
		return null;
	}
}
