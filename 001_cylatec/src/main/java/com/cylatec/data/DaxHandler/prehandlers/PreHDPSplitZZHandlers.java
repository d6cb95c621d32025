/*
 * Splits the "&"-joined part and symptom descriptions of each MongoDB record into numbered fields
 * and writes them back to the same record. preprocess reads the "_原" copy of each key and passes
 * any value containing "&" to split. It merges the numbered fields that come back and sends one
 * $set update on the record's _id. The collection it writes to is the reader's own, fetched on the
 * first record. mCount tallies the updates and is printed when reading finishes, and preprocess
 * returns null on every path.
 */
package com.cylatec.data.DaxHandler.prehandlers;

import com.alibaba.fastjson.JSONObject;
import com.mongodb.client.MongoCollection;
import com.cylatec.data.DaX.preprocess.AbsPreprocessHandler;
import com.cylatec.data.DaX.reader.DSMongoReader;
import com.cylatec.data.DaxHandler.tools.HQTools;

import java.util.ArrayList;

import org.bson.Document;
import org.bson.types.ObjectId;

/**
 * @desc 对部位描述、症状描述中以&连接的数据进行拆分, 拆分结果写回数据库
 */

public class PreHDPSplitZZHandlers extends AbsPreprocessHandler {
    /**
     * Tokens that act as conjunctions: an "&"-separated token equal to one of these ends the
     * current group instead of being kept.
     */
    private String[] mPaibi = {"和", "及", "或", "与","或者","以及","、"};
    /**
     * Base field names: the source value is read from the name plus "_原", and split results are
     * written as the name plus 1, 2, and so on.
     */
    private String[] mKey = {"部位描述","症状描述"};
    protected MongoCollection<Document> mWritterMongoCollection;
    /**
     * Cleared on the first non-empty record, which is when the write collection is looked up,
     * because initialize does nothing.
     */
    private boolean mIsFirst=true;
    private long mCount ;

    public void setParams(JSONObject params) throws Exception {
        super.setParams(params);

    }

    @Override
    public void initialize() {

    }

    public JSONObject preprocess(JSONObject object) {
        JSONObject mJsonObject = null;
        if (HQTools.isEmpty(object))
            return mJsonObject;
        if(mIsFirst){
            mIsFirst=false;
            //init data
            initConfigData(object);
        }
        JSONObject obj=new JSONObject();
        for (String key:mKey){
            // Reassigning the loop variable changes only this iteration's copy; the "_原" suffix is
            // removed again below to name the output fields.
            key+="_原";
            String value=object.getString(key);
            if(!HQTools.isEmpty(value)){
                if(value.contains("&")){
                    JSONObject json=split(object,key.replace("_原",""),value);
                    if(json!=null)
                        obj.putAll(json);
                }
            }
        }
        // No split happened for either key, so nothing is written and mCount is not increased.
        if(obj.isEmpty())
            return mJsonObject;
        String _id = "";
        Object id = object.get("_id");
        // _id may arrive as extended JSON {"$oid": "..."} or as a plain hex string; either form
        // becomes an ObjectId for the filter.
        if(id instanceof JSONObject){
            _id = ((JSONObject) id).getString("$oid");
        }else{
            _id = (String) id;
        }
        if(_id!=null) {
            mCount++;
            Document filter = new Document("_id",new ObjectId(_id));
            // $set writes only the numbered fields, so the "_原" source fields and all other fields
            // are left as they were.
            mWritterMongoCollection.updateOne(filter,new Document("$set",new Document(obj)));

        }
        return mJsonObject;
    }

    @Override
    public void onAllDocumentReadComplete() {
        System.out.println("共拆分数据:"+mCount+"条");
        super.onAllDocumentReadComplete();
    }

    /***
     * 对&特殊处理
     * **/
    private JSONObject split(JSONObject object,String key,String value) {
        // Example with key 症状描述 and value "头痛&和&发热/3&天": the segments are "头痛&和&发热" and "3&天". The
        // first gives the groups [头痛] and [发热], and the second gives one group [3, 天] that merges
        // into "3天". The result is 症状描述1=头痛, 症状描述2=发热, 症状描述3=3天.
        String[] strings=value.split("/");
        ArrayList<String> strs=new ArrayList<String>();
        for (int k=0;k<strings.length;k++){
            String tmpstr=strings[k];
            // The test is indexOf > 0, so a segment that starts with "&" is kept whole, the same
            // as a segment with no "&".
            if(tmpstr.indexOf("&")>0){
                String[] strings2=tmpstr.split("&");
                ArrayList<ArrayList<String>> arrayList=new ArrayList<ArrayList<String>>();
                arrayList.add(new ArrayList<String>());
                for (int l=0;l<strings2.length;l++){
                    boolean ispaibi=false;
                    for (int l2=0;l2<mPaibi.length;l2++){
                        if(mPaibi[l2].equals(strings2[l])){
                            ispaibi=true;
                            break;
                        }
                    }
                    if(!ispaibi){
                        arrayList.get(arrayList.size()-1).add(strings2[l]);
                    }else{
                        // A conjunction that is the last token opens no new, empty group.
                        if(l!=strings2.length-1)
                        arrayList.add(new ArrayList<String>());
                    }
                }
                for (int l=0;l<arrayList.size();l++){
                    boolean haveNumber=false;
                    String string2="";
                    for (int l2=0;l2<arrayList.get(l).size();l2++){
                        string2+=arrayList.get(l).get(l2);
                        //数字+单位的做一个合并
                        try {
                            Double.parseDouble(arrayList.get(l).get(l2));
                            haveNumber=true;
                        }catch (NumberFormatException e){

                        }catch (NullPointerException e1){

                        }
                    }
                    // If any token in the group parses as a double, the group is joined into one
                    // string, for example ["3", "天"] becomes "3天". Otherwise its tokens are kept
                    // as separate items.
                    if(!haveNumber)
                        strs.addAll(arrayList.get(l));
                    else{
                        strs.add(string2);
                    }
                }
            }else{
                strs.add(tmpstr);
            }
        }
        // List.remove(Object) drops only the first empty string, not every one.
        strs.remove("");
        if(strs.size()>0){
            int index=0;
            JSONObject json=new JSONObject();
            for (String s:strs){
                index++;
                // Numbering starts at 1 and runs across all "/" segments of the value.
                json.put(key+index,s);
            }
            return json;
        }else {
            return null;
        }
    }

    public void initConfigData(JSONObject params) {
        // The reader's connection is reused for writing; without a reader, mWritterMongoCollection
        // stays null.
        DSMongoReader writter = (DSMongoReader) getReader();
        if (writter != null) {
            mWritterMongoCollection = writter.getDbConnection().getDbCollection();
        }
    }
}
