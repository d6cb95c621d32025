/*
 * Reads several MongoDB databases one after another with the same config, so their documents
 * arrive as one stream. dbname may be a single value or a JSON array. For each name, a
 * DSMongoReader is created through DSReaderFactory only when the previous one runs dry, and it is
 * closed once exhausted.
 */
package com.cylatec.data.DaX.reader;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class DSMongoDBListReader extends AbsDSReader {

	private JSONObject config;

	private DSMongoReader currentReader = null;
	private JSONArray mDBList = null;
	private int mCurentDBIndex = 0;
	private long totalCount = 0;
	private long readCount = 0;

	public DSMongoDBListReader(JSONObject config) throws Exception {
		super(config);
		this.config = config;
		Object dbname = config.get("dbname");

		if (dbname == null || "".equals(dbname)) {
			throw new Exception("参数‘dbname’不能为空");
		} else if (dbname instanceof JSONArray) {
			// Works on a clone, so the array held inside config is not consumed.
			mDBList = (JSONArray) ((JSONArray) dbname).clone();
		} else {
			mDBList = new JSONArray();
			mDBList.add(dbname);
		}
	}

	@Override
	public JSONObject nextDocument() throws Exception {
		if (currentReader == null) {
			if (mCurentDBIndex < mDBList.size()) {
				String dbname = mDBList.getString(mCurentDBIndex++);
				// Each database gets its own copy of the config with dbname and source_type
				// overwritten.
				JSONObject dbConfig = config.clone();
				dbConfig.put("dbname", dbname);
				dbConfig.put("source_type", "mongodb");
				currentReader = (DSMongoReader) DSReaderFactory.createDSReader(dbConfig);
				// The total only covers databases opened so far: readers of 100 and 50 give 150
				// once both are open. A single -1 makes the total -1 from then on.
				totalCount = (totalCount == -1 || currentReader.getTotalCount() == -1) ? -1 : totalCount + currentReader.getTotalCount(); //有一个库总数不明(-1), 总数就不明
			}
		}
		if (currentReader != null) {
			JSONObject doc = currentReader.nextDocument();
			if (doc == null) {
				currentReader.close();
				currentReader = null;
				// Recursing moves to the next database, so empty databases are skipped; null comes
				// back only when the list is used up.
				doc = nextDocument();
			} else {
				readCount++;
			}
			return doc;
		}
		return null;
	}

	@Override
	public void verifyConfig(JSONObject configRoot) {

	}

	@Override
	public boolean isDBTask() {
		return false;
	}

	@Override
	public long getTotalCount() {
		return totalCount;
	}

	@Override
	public long getReadCount() {
		return readCount;
	}

	@Override
	public void close() {
		if (currentReader != null) {
			currentReader.close();
		}
	}

	@Override
	public Object getConnection() {
		return currentReader == null ? null : currentReader.getConnection();
	}
}
