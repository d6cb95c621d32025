/*
 * Maintains a Mongo collection of words for the single nature named in the params; each document
 * holds a word and numbered fields nature1, nature2, and so on. The first non-empty record
 * triggers a one-time setup: the collection is fetched from the query reader, and that nature is
 * stripped from every stored document. After that, each record's word gets the nature added back,
 * either to its existing document or to a new one. A record is kept only if its check column is
 * empty or equals the expected value. Skipped records come back as null; kept records are returned
 * unchanged.
 */
package com.cylatec.data.DaxHandler.prehandlers;

import com.alibaba.fastjson.JSONObject;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.cylatec.data.DaX.ds.mongo.MDBConnection;
import com.cylatec.data.DaX.preprocess.AbsPreprocessHandler;
import com.cylatec.data.DaX.reader.DSMongoReader;
import com.cylatec.data.DaxHandler.tools.HQTools;
import com.cylatec.data.DaxHandler.tools.NatureTools;

import org.bson.Document;

public class PreNatureUpdateHandler extends AbsPreprocessHandler {
    /**
     * The nature this handler strips from every document at start and then adds back word by word;
     * required.
     */
    private String mNature;
    private String mWordTitle;
    private String mCheckTitle;
    private String mCheck;//校验标签对应的期望值
    /** 数据库集合 */
    private MongoCollection<Document> mMongoCollection;
    private boolean isClearAll; //是否已经清除了所有的词性
    @Override
    public void setParams(JSONObject params) throws Exception {
        super.setParams(params);
        mNature = params.getString("nature");
        if(mNature == null) throw new Exception("参数‘nature’不能为空");
        mWordTitle = params.getString("wordTitle");
        if(mWordTitle == null) throw new Exception("参数‘wordTitle’不能为空");
        mCheckTitle = params.getString("checkTitle");
        if(mCheckTitle == null) throw new Exception("参数‘checkTitle’不能为空");
        // check is optional. When it is null, any record whose check column has a value is
        // rejected, and only records with an empty check column pass.
        mCheck = params.getString("check");
    }

    @Override
    public JSONObject preprocess(JSONObject object) {
        if(object == null || object.isEmpty()) {
            return object;
        }
        // The flag is set before the collection is fetched, so the clear runs at most once even if
        // no collection could be obtained. In that case every later record hits the null check
        // below and returns null.
        if(!isClearAll) {
            isClearAll = true;
            initCollection();
            clearAllNatures();
        }
        if(mMongoCollection == null) {
            return null;
        }
        String word = object.getString(mWordTitle);
        if(HQTools.isEmpty(word)) {
            return null;
        }
        String value = object.getString(mCheckTitle);
        // 校验标签有值时，必须与期望值一致
        if(!HQTools.isEmpty(value) && (mCheck == null || !value.equals(mCheck))) {
            return null;
        }
        addNature(word);
        return object;
    }

    public void initialize() {
    }

    /** 初始化数据库 */
    private void initCollection(){
        if(mMongoCollection == null) {
            // The cast assumes the query reader is a DSMongoReader; with no reader the collection
            // stays null.
            DSMongoReader reader = (DSMongoReader)this.getQueryReader();
            if(reader == null) return;
            MDBConnection connection = reader.getDbConnection();
            mMongoCollection = connection.getDbCollection();
        }
    }

    /** 清除所有的词性 */
    private void clearAllNatures(){
        System.out.println("开始清除所有 " + mNature + " 的词性");
        if(mMongoCollection == null) return;
        MongoCursor<Document> docs = mMongoCollection.find().iterator();
        if(docs == null) {
            return;
        }
        while (docs.hasNext()) {
            Document document = docs.next();
            // 查找该词性的位置及词性数量
            int index = -1;
            int count = 0;

            // Slots nature1 up to nature29 are read, and the scan stops at the first missing one.
            // So count is the number of consecutive filled slots, and index is the first slot
            // equal to mNature.
            for (int i = 1; i < 30; i++) {
                String key = "nature" + i;
                String nature = document.getString(key);
                if (nature == null) {
                    break;
                }
                count++;
                if (-1 == index) {
                    if (mNature.equals(nature)) {
                        index = i;
                    }
                }
            }
            // 没有找到该词性
            if (index == -1) {
                continue;
            }
            // 构建查询条件
            Document query = new Document("_id", document.get("_id"));

            // 词性数量>1 时将后面的词性前移
            if (count > 1) {
                // Each later slot is shifted down by one until the next slot is missing or empty,
                // then the last slot is unset. Example: nature1=a, nature2=X, nature3=b with X
                // removed gives $set nature2=b and $unset nature3. If X is already last, $set
                // stays empty and only $unset is sent. With count 1 the only nature is mNature, so
                // the whole document is deleted instead.
                boolean hasMore = true;
                Document updateJson = new Document();
                Document unSetJson = new Document();
                while (hasMore) {
                    String natureText = "nature" + index;
                    String natureNext = "nature" + (index + 1);
                    String text = document.getString(natureNext);
                    if (text == null || "".equals(text)) {
                        unSetJson.put(natureText, 1);
                        break;
                    }
                    updateJson.put(natureText, text);
                    index = index + 1;
                }
                //构建更新内容，删除最后一个字段
                Document update = new Document();
                setUpdateTime(updateJson);
                if (updateJson.size() > 0) {
                    update.put("$set", updateJson);
                }
                if (unSetJson.size() > 0) {
                    update.put("$unset", unSetJson);
                }

                mMongoCollection.updateOne(query, update);
                continue;
            }
            // 只有一个词性
            mMongoCollection.deleteOne(query);
        }
        System.out.println("....清除完成....");
    }
    /** 设置执行更新的时间（当前不做处理）
     * @param document
     */
    private void setUpdateTime(Document document) {
    }

    /** 添加词性
     * @param word
     */
    protected void addNature(String word) {
        if(HQTools.isEmpty(word)) return;
        Document filter = new Document("word", word);
        // Only the first document with this word is examined; any others with the same word are
        // left as they are.
        MongoCursor<Document> docs = mMongoCollection.find(filter).limit(1).iterator();
        if(docs == null) {
            addWord(word);
        }else {
            // 该词语已经存在
            if(docs.hasNext()) {
                int index = -1;
                Document doc = docs.next();
                // index ends as the first empty slot, or -1 if the word already has mNature.
                // Example: nature1=a, nature2=b gives index 3, so nature3 is set.
                for(int i = 1; i < 30; i++) {
                    String key = "nature" + i;
                    String nature = doc.getString(key);
                    index = i;
                    if(nature == null) {
                        break;
                    }
                    if(nature.equals(mNature)) {
                        index = -1;
                        break;
                    }
                }
                if(index != -1) {
                    Document data = new Document("nature" + index, mNature);
                    Document update = new Document("$set", data);
                    mMongoCollection.updateOne(filter, update);
                }
            }else {
                addWord(word);
            }
        }
    }

    /** 添加词语
     * @param word
     */
    private void addWord(String word){
        // A new word starts with mNature in nature1 and no other nature fields.
        Document update = new Document();
        update.append("word", word);
        update.append("nature1", mNature);
        mMongoCollection.insertOne(update);
    }

    /** 查找重复的词语 */
    protected void findMoreWords() {
        // Scans every document, hands the cursor to NatureTools to collect and arrange repeated
        // words, and prints the result as JSON. It sets up the collection itself, so it can run
        // before any record is processed.
        System.out.println("开始查找");
        initCollection();
        if(mMongoCollection == null) return;
        MongoCursor<Document> docs = mMongoCollection.find().iterator();
        JSONObject more = NatureTools.findRepeatWords(docs);
        more = NatureTools.arrangeRepeatWord(more);
        System.out.println(more.toJSONString());
        System.out.println("查找完成");
    }

}
