/*
 * Serves dictionary records one at a time rather than running work in doNoDataTask, which is
 * empty. verifyConfig loads the file through the TranExcel2Json tool for the configured type into
 * an in-memory list. nextDocument then steps through that list, and getReadCount and getTotalCount
 * report progress.
 */
package com.cylatec.data.DaxHandler.ndmodule;

import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.itrans.INoDataModule;
import com.cylatec.data.DaxHandler.tools.TranExcel2Json;

import java.util.ArrayList;

/**
 * 读取字典文件，并逐条返回转换后的数据。
 */
public class NDUpdateEncodeTask extends INoDataModule {
	/**
	 * mIndex starts at -1 so the first nextDocument returns element 0; until a load sets mCount,
	 * the -1 makes nextDocument return null.
	 */
	private int mIndex = -1;
	private int mCount = -1;

	private ArrayList<JSONObject> mArrayList;

	@Override
	protected void doNoDataTask(JSONObject config) throws Exception {
		// Do nothing
	}

	public void verifyConfig(JSONObject config) {
		JSONObject sources = config.getJSONObject("datasources");
		JSONObject reader = sources.getJSONObject("reader");
		String fileName = reader.getString("filename");
		// Problems are printed rather than thrown, leaving nothing loaded, so nextDocument yields
		// null.
		if (fileName == null || "".equals(fileName)) {
			System.out.println("参数filename不能为空");
			return;
		}
		String type = reader.getString("type");
		try {
			loadFile(type, fileName, reader);
		} catch (Exception e) {
			System.out.println("数据类型: " + type + " 不存在");
			return;
		}
	}

	private void loadFile(String type, String fileName, JSONObject reader) throws Exception {
		String jsonPath = reader.getString("jsonPath");
		String repeatPath = reader.getString("repeatPath");
		// 获取处理工具
		TranExcel2Json tool = TranExcel2Json.getToolByType(type);
		// 设置数据
		tool.setPath(fileName, jsonPath, repeatPath);
		// 获取json数据
		JSONObject codeJson = tool.getJsonData();
		// 获取数据库list，为空时使用空列表
		mArrayList = tool.getDBList(codeJson);

		// A null result becomes an empty list, giving a count of 0.
		if (mArrayList == null) {
			mArrayList = new ArrayList<JSONObject>();
		}

		mCount = mArrayList.size();
	}

	public JSONObject nextDocument() throws Exception {
		mIndex++;
		// mIndex keeps growing on each call past the end.
		if (mIndex >= mCount) {
			return null;
		}
		return mArrayList.get(mIndex);
	}

	public long getReadCount() {
		// Example: with 2 records, the calls return doc0, doc1 and then null, leaving mIndex at 2,
		// so this reports 3 against a total of 2.
		return mIndex + 1;
	}

	public long getTotalCount() {
		return mCount;
	}

	@Override
	public boolean isDBTask() {
		return false;
	}

}
