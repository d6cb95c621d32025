/*
 * Serves documents given directly in memory: a single JSONObject, a JSONArray of JSONObjects, or
 * null, which is taken as one empty object. nextDocument walks the list with a cursor, and
 * getAllDocument returns the whole list.
 */
package com.cylatec.data.DaX.reader;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

class DSDebugReader extends AbsDSReader {

    private JSONArray debugDocs;
    private int readCount = 0;

    public DSDebugReader(Object debugDoc) {
        // Only a single JSONObject doubles as config, so an object with emap and ereduce also sets
        // up map-reduce; an array or null passes an empty config.
        super((debugDoc instanceof JSONObject) ? ((JSONObject) debugDoc) : new JSONObject());
        if (debugDoc == null) {
            debugDoc = new JSONObject();
        }
        // Every array element must be a JSONObject; the first one that is not throws at
        // construction, before any read.
        if (debugDoc instanceof JSONArray) {
            debugDocs = (JSONArray) debugDoc;
            for (int i = 0; i < debugDocs.size(); i++) {
                if (!(debugDocs.get(i) instanceof JSONObject)) {
                    throw new RuntimeException("debug_doc数组里的必需是JSONObject: " + debugDocs.get(i));
                }
            }
        } else {
            // Any non-array input, null included, becomes a one-element list.
            debugDocs = new JSONArray();
            debugDocs.add(debugDoc);
        }
    }

    @Override
    public JSONObject nextDocument() throws Exception {
        // The cursor moves only on a hit; past the end, each call returns null and readCount stays
        // at the size.
        if (readCount < debugDocs.size()) {
            return debugDocs.getJSONObject(readCount++);
        } else {
            return null;
        }
    }

    @Override
    public JSONArray getAllDocument() {
        return debugDocs;
    }

    @Override
    public long getTotalCount() {
        return debugDocs.size();
    }

    @Override
    public long getReadCount() {
        return readCount;
    }

    @Override
    public void verifyConfig(JSONObject configRoot) {
    }

    @Override
    public void close() {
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
