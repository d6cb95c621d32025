/*
 * Looks up the "上下文" (context) text for each record in a MongoDB document and attaches it to the
 * record under that key. The record's "EID" is split on "_": the first part is a document
 * ObjectId, and the remaining parts pick an entry inside the document's "msdata". Fetched
 * documents are kept in an in-memory map keyed by that id, and preprocess trims the map once it
 * reaches capacity. The collection is taken from the query reader when the first record arrives,
 * not in initialize.
 */
package com.cylatec.data.DaxHandler.prehandlers;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.cylatec.data.DaX.ds.mongo.MDBConnection;
import com.cylatec.data.DaX.preprocess.AbsPreprocessHandler;
import com.cylatec.data.DaX.reader.DSMongoReader;
import com.cylatec.data.DaxHandler.tools.HQTools;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.bson.Document;
import org.bson.types.ObjectId;

public class PreDerivedContextHandler extends AbsPreprocessHandler {

    private MongoCollection<Document> mMongoCollection;
    private FindIterable<Document> mFindable;
    /**
     * Holds fetched documents keyed by the ObjectId hex string. Only successful lookups are
     * stored, so an id with no document is queried again every time it appears.
     */
    private Map<String,Document> mDocumentCache = new HashMap<>();
    /**默认缓存容量*/
    private int capacity = 300;
    /**默认删除数量*/
    private int limit = 150;
    private String mNature;
    private boolean mIsExportSentence = true;

    @Override
    public void initialize() {
    }

    @Override
    public void setParams(JSONObject params) throws Exception {
        super.setParams(params);
        mNature = params.getString("type");
        /*是否导出上下文*/
        Object export = params.get("是否导出上下文");
        if (export != null){
            if (export instanceof String){
                mIsExportSentence = Boolean.valueOf((String) export);
            }else {
                mIsExportSentence = Boolean.valueOf((boolean)export);
            }
        }
    }

    @Override
    public JSONObject preprocess(JSONObject object) {

        // This runs before the null test, so with export off even a null or empty record is
        // returned as is.
        if (!mIsExportSentence) return object;

        if (object == null || object.isEmpty()){
            return null;
        }

        initCollection();

        String eid = object.getString("EID");
        String[] params = eid.split("_");

        String content = getContext(params);

        int length = mDocumentCache.size();

        // The check follows every lookup, and a lookup adds at most one entry. The size therefore
        // hits exactly capacity and never passes it: at 300 entries, 150 are removed.
        if (length == capacity){
            deleteMap();
        }

        if (content != null) object.put("上下文",content);
        return object;
    }

    /**
     * Returns null when there is no collection, no id or no matching document. With three parts,
     * e.g. "id_k_2", it reads msdata["k"][2]["上下文"]. With two parts, e.g. "id_2", the type
     * parameter is the array key, and an empty type throws.
     */
    private String getContext(String[] params) {
        if (mMongoCollection == null || params == null || params.length == 0){
            return null;
        }

        String _eid = params[0];

        if (HQTools.isEmpty(_eid)){
            return null;
        }

        String content = null;

        Document doc = mDocumentCache.get(_eid);

        if (doc == null){
            // new ObjectId throws IllegalArgumentException when the first part is not a valid hex
            // id.
            Document query = new Document("_id", new ObjectId(_eid));
            mFindable = mMongoCollection.find(query).limit(1);

            MongoCursor<Document> docs = mFindable.iterator();
            // Because of limit(1), this loop sees at most one document.
            while (docs.hasNext()) {
                doc = docs.next();
            }
            if (doc == null){
                return null;
            }
            mDocumentCache.put(_eid,doc);
        }

        JSONObject msdata = new JSONObject(doc).getJSONObject("msdata");

        if (params.length == 3){
            JSONArray item = msdata.getJSONArray(params[1]);
            content = item.getJSONObject(Integer.valueOf(params[2])).getString("上下文");
        }else {
            if (HQTools.isEmpty(mNature)){
                throw new RuntimeException("参数 type 不能为空");
            }
            JSONArray item = msdata.getJSONArray(mNature);
            content = item.getJSONObject(Integer.valueOf(params[1])).getString("上下文");
        }

        return content;
    }




    /**
     * Iterates over a copy of the key set, so removing entries doesn't disturb the loop. Up to
     * limit keys are dropped in HashSet iteration order, which follows neither insertion nor
     * access, so which documents are evicted is unspecified.
     */
    public void deleteMap(){
        Set<String> keys = new HashSet<>(mDocumentCache.keySet());
        int index = 0;
        for (String key : keys){
            index ++;
            mDocumentCache.remove(key);
            if (index >= limit){
                break;
            }
        }
    }


    private void initCollection() {
        if (mMongoCollection == null) {
            // Without a reader the collection stays null, getContext yields null, and the lookup
            // is tried again on the next record.
            DSMongoReader reader = (DSMongoReader)getQueryReader();
            if (reader == null) {
                return;
            }

            MDBConnection connection = reader.getDbConnection();
            mMongoCollection = connection.getDbCollection();
        }
    }
}
