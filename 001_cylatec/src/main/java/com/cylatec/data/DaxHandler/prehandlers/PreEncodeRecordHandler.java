/*
 * Encodes a text field of each record with an encoder chosen by "type" and writes the resulting
 * code object into the record. The encoder's code table is loaded once, on the first record, from
 * every document in a MongoDB collection reached through a query reader. setParams must run first,
 * since it supplies the type, the source path and the target path.
 */
package com.cylatec.data.DaxHandler.prehandlers;

import com.alibaba.fastjson.JSONObject;
import com.mongodb.client.MongoCursor;
import com.cylatec.data.DaX.dispatch.DataDispatcher;
import com.cylatec.data.DaX.ds.mongo.MDBConnection;
import com.cylatec.data.DaX.path.JsonDocUtil;
import com.cylatec.data.DaX.path.JsonPath;
import com.cylatec.data.DaX.path.JsonPathParser;
import com.cylatec.data.DaX.preprocess.AbsPreprocessHandler;
import com.cylatec.data.DaX.reader.DSMongoReader;
import com.cylatec.data.DaxHandler.libs.scode.AbsEncode;
import com.cylatec.data.DaxHandler.libs.scode.EncodeFactory;

import org.bson.Document;

public class PreEncodeRecordHandler extends AbsPreprocessHandler {

    private JsonPath mTarget;
    private JsonPath mUncodePath;
    protected MDBConnection mMGDBConnection;
    private AbsEncode mEncode;
    /**
     * Set before the table is loaded, so loading is attempted only once, even when no reader is
     * found and the table is never set.
     */
    private boolean mIsInitEncode;
    private String mType;
    @Override
    public void setParams(JSONObject params) throws Exception {
        super.setParams(params);
        mType = params.getString("type");
        if (mType == null || "".equals(mType)){
            throw new Exception("参数‘type’不能为空");
        }

        mTarget = JsonPathParser.parse(params.getString("from_path"));
        mUncodePath = JsonPathParser.parse(params.getString("generated_path"));

        if (mTarget == null || mUncodePath ==null){
            throw new Exception("请求参数'from_path'或'generated_path'异常");
        }

        mEncode = EncodeFactory.getInstanceByType(mType);
    }

    @Override
    public void initialize() {
    }

    @Override
    public JSONObject preprocess(JSONObject object) {
        if (!mIsInitEncode){
            mIsInitEncode = true;
            initEncode();
        }
        String word = (String) DataDispatcher.getDataFromPaths(mTarget.getSections(),object);

        // A missing or empty word passes the record through without encoding. A null code also
        // leaves the record unchanged.
        if (word == null || "".equals(word)){
            return object;
        }

        JSONObject encode = mEncode.getCode(word);
        if (encode != null){
            JsonDocUtil.putData(mUncodePath,null,encode,object);
        }

        return object;
    }

    private void initEncode() {

        if (mMGDBConnection == null){
            // Falls back to a named reader only for the types "症状" and "部位". Any other type with
            // no default reader leaves the connection null.
            Object pReader = getQueryReader();
            if (pReader == null){
                String name = null;
                if ("症状".equals(mType)){
                    name = "症状编码";
                }else if ("部位".equals(mType)){
                    name = "部位编码";
                }
                if (name != null){
                    pReader = getMultiQueryReaders().get(name);
                }
            }
            if (pReader == null){
                return;
            }

            mMGDBConnection = ((DSMongoReader)pReader).getDbConnection();
        }

        // Reads the whole collection with no filter, and the encoder builds its lookup JSON from
        // that cursor.
        MongoCursor<Document> docs =  mMGDBConnection.getDbCollection().find().iterator();
        JSONObject json = mEncode.getCodeJson(docs);

        mEncode.setCode(json);
    }
}
