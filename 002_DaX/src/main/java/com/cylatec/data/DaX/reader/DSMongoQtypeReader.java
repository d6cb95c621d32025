/*
 * Streams no documents of its own: it hands out one DSMongoReader per qtype. Each is built the
 * first time it is asked for, from a deep copy of the config with tablename set to the qtype and
 * source_type set to "mongodb", and is cached for later requests. Counts are reported as -1, and
 * close closes every cached reader.
 */
package com.cylatec.data.DaX.reader;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.Hashtable;
import java.util.Set;

public class DSMongoQtypeReader extends AbsDSReader {
	/**
	 * Readers cached by qtype; repeated requests return the same instance.
	 */
	private Hashtable<String, DSMongoReader> dsMongoReaders = new Hashtable<String, DSMongoReader>();
	private JSONObject config;

	public DSMongoQtypeReader(JSONObject config) {
		super(config);
		this.config = config.clone();
	}

	/**
	 * Deep copy by serializing and parsing back. Shared sub-objects are written out in full, null
	 * values are kept and key order is preserved, so each reader gets its own config.
	 */
	private JSONObject getConfig() {
		return JSONObject.parseObject(
				JSONObject.toJSONString(config, SerializerFeature.DisableCircularReferenceDetect,
						SerializerFeature.WriteMapNullValue),
				Feature.OrderedField);
	}

	public DSMongoReader getQtypeReader(String qtype) {
		DSMongoReader mongoReader = dsMongoReaders.get(qtype);
		if (mongoReader == null) {
			JSONObject config = getConfig();
			config.put("source_type", "mongodb");
			config.put("tablename", qtype);
			mongoReader = (DSMongoReader) DSReaderFactory.createDSReader(config);
			dsMongoReaders.put(qtype, mongoReader);
		}
		return mongoReader;
	}

	@Override
	public JSONObject nextDocument() throws Exception {
		// Always throws: this reader only serves lookups through getQtypeReader.
		throw new RuntimeException("DSMongoQtypeReader仅用于查询！");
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
		return -1;
	}

	@Override
	public long getReadCount() {
		return -1;
	}

	@Override
	public void close() {
		Set<String> keys = dsMongoReaders.keySet();

		for (String key : keys) {
			DSMongoReader reader = dsMongoReaders.get(key);
			reader.close();
		}
	}

	@Override
	public Object getConnection() {
		return null;
	}
}
