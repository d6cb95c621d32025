/*
 * Skips records that MongoDB already holds in processed form. For each record it builds an
 * equality query from the configured 'key' fields and takes the first matching document from the
 * query reader's collection. It drops the record (returns null) when that document holds the
 * 'checkTitle' field, and passes records with no match, or with a match lacking that field, on
 * unchanged. The connection is fetched lazily on the first preprocess call, so setParams must run
 * first.
 */
package com.cylatec.data.DaxHandler.prehandlers.check;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCursor;
import com.cylatec.data.DaX.ds.mongo.MDBConnection;
import com.cylatec.data.DaX.preprocess.AbsPreprocessHandler;
import com.cylatec.data.DaX.reader.DSMongoReader;
import com.cylatec.data.DaxHandler.tools.HQTools;

import java.util.ArrayList;

import org.bson.Document;

public class PreCheckDQCRowHandler extends AbsPreprocessHandler {
    /*
     * 检查mongoDB 是否存在数据
     * 若存在且该数据含检查字段，返回null
     * 否则返回原数据，进行下一步流程处理
     * */

    protected MDBConnection mMGDBConnection;
    private ArrayList<String> mKeys;
    private String mCheckTitle;

    public void initialize() {}

    @Override
    public void setParams(JSONObject params) throws Exception {
        super.setParams(params);

        mCheckTitle = params.getString("checkTitle");
        if (HQTools.isEmpty(mCheckTitle)) {
            throw new Exception("参数‘checkTitle’不能为空");
        }

        // 'key' may be a single string or an array of strings; both forms are normalised into
        // mKeys, and an empty string or an empty array is rejected.
        Object obj = params.get("key");
        if (obj == null) {
            throw new Exception("参数‘key’不能为空");
        }

        mKeys = new ArrayList<>();
        if (obj instanceof JSONArray) {
            JSONArray array = (JSONArray) obj;
            if (array.size() == 0)
                throw new Exception("参数‘key’不能为空");

            for (int i = 0; i < array.size(); i++) {
                mKeys.add(array.getString(i));
            }
        } else {
            // A value of any other non-array type makes this cast throw ClassCastException, which
            // setParams propagates.
            String key = (String) obj;
            if ("".equals(key))
                throw new Exception("参数‘key’不能为空");
            mKeys.add(key);
        }

    }

    /**
     * Makes initDBConnection run once; the flag is set even when no reader was found, so later
     * calls do not retry and every record passes through unchecked.
     */
    private boolean isInitDBConn = false;
    public JSONObject preprocess(JSONObject object) {
        if (!isInitDBConn) {
            initDBConnection();
            isInitDBConn = true;
        }
        // Without a connection, records are returned as they are, so even an empty record is not
        // dropped here.
        if (mMGDBConnection == null) {
            return object;
        }

        if (object == null || object.isEmpty()) return null;

        Document searchDocument = getSearchDocument(object);
        JSONObject json = searchDataFromDB(searchDocument);

        if (json == null) {
            return object;
        } else {
            boolean isPass = checkOK(json);
            return isPass ? null : object;
        }
    }

    protected void initDBConnection() {
        Object reader = getQueryReader();
        if (reader == null) return;

        // The reader is taken to be a DSMongoReader; any other type fails this cast.
        mMGDBConnection = ((DSMongoReader) reader).getDbConnection();
    }

    /**
     * Each key maps to the record's value as a string; a missing field gives null, which as a
     * MongoDB query value matches documents where that field is null or absent.
     */
    private Document getSearchDocument(JSONObject object) {
        Document document = new Document();
        for (int i = 0; i < mKeys.size(); i++) {
            String key = mKeys.get(i);
            String value = object.getString(key);

            document.append(key, value);
        }
        return document;
    }

    private JSONObject searchDataFromDB(Document searchDocument) {
        FindIterable<Document> fit = mMGDBConnection.getDbCollection().find(searchDocument);
        MongoCursor<Document> docs = fit.iterator();
        // Only the first match is examined, in whatever order the server returns for an unsorted
        // find.
        if (docs.hasNext()) {
            String jsonStr = docs.next().toJson();
            return JSONObject.parseObject(jsonStr);
        } else {
            return null;
        }
    }

    /**
     * Presence test only: a field stored with an explicit null reads back as null and counts as
     * absent.
     */
    private boolean checkOK(JSONObject json) {
        Object object = json.get(mCheckTitle);
        return object != null;
    }

}
