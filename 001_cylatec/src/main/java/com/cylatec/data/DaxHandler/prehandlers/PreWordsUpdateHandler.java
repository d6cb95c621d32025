/*
 * Rebuilds a Mongo word table from incoming rows, one document per word holding its distinct
 * natures in fields nature1, nature2 and so on. On the first non-empty row it looks up the
 * collection from the query reader, optionally renames it to a backup, then drops it. Later rows
 * are merged in memory through mJson and mDocs. onAllDocumentReadComplete writes an optional count
 * report and inserts all gathered documents in one call. clearAllNatures, addNature and
 * findMoreWords work on the stored collection, using mNature from the params.
 */
package com.cylatec.data.DaxHandler.prehandlers;

import com.alibaba.fastjson.JSONObject;
import com.mongodb.MongoNamespace;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.cylatec.data.DaX.ds.mongo.MDBConnection;
import com.cylatec.data.DaX.preprocess.AbsPreprocessHandler;
import com.cylatec.data.DaX.reader.DSMongoReader;
import com.cylatec.data.DaX.utils.FileHelper;
import com.cylatec.data.DaxHandler.tools.HQTools;
import com.cylatec.data.DaxHandler.tools.JSONHelper;
import com.cylatec.data.DaxHandler.tools.NatureTools;

import java.util.ArrayList;

import org.bson.Document;

public class PreWordsUpdateHandler extends AbsPreprocessHandler {

    /**
     * Set by the first non-empty row so the backup and drop run only once per handler instance.
     */
    private boolean isClearAll;

    private String mNature = null;
    /**
     * Column names read from each row: the word, its status and the row's main nature. Only the
     * first two entries of mKeys are used as output field names.
     */
    private String[] mTitles = new String[]{"词", "在本表（字典版本）内的状态\n∈有效、无效", "当前行主词性"};
    private String[] mKeys = new String[]{"word", "status", "nature1", "nature2", "nature3"};
    /**
     * Maps each word to the same Document instance held in mDocs, so natures added later through
     * the map show up in the list that gets inserted.
     */
    private JSONObject mJson = new JSONObject();
    private ArrayList<Document> mDocs = new ArrayList<>();
    private MongoCollection<Document> mMongoCollection;
    private String mBackupName;

    private String mLogPath;

    @Override
    public void setParams(JSONObject params) throws Exception {
        super.setParams(params);
        mBackupName =  params.getString("backupName");
        // The count report is written only when tjResultPath is set.
        mLogPath = params.getString("tjResultPath");
        mNature = params.getString("nature");
    }

    @Override
    public JSONObject preprocess(JSONObject object) {

        if (object == null || object.isEmpty())
            return object;

        // The order matters: the backup must rename the old collection before clearAll drops it,
        // and both run before any row is merged.
        if (!isClearAll) {
            //清除所有的词
            isClearAll = true;
            initCollection();
            if (mBackupName != null) {
                //先备份；
                backup();
            }
            clearAll();
        }


        // If no Mongo reader was available, the collection stays null and every row is discarded.
        if (mMongoCollection == null)
            return null;

        //对象中的属性 mTitles
        String word = object.getString(mTitles[0]);

        if (HQTools.isEmpty(word))
            return null;
        String status = object.getString(mTitles[1]);

        // Rows marked 无效 are skipped before any document is created for the word.
        if ("无效".equals(status))
            return null;

        // A new word gets its document, with word and status, before the nature is checked. A row
        // with an empty nature therefore still leaves a document that has no nature fields.
        Document json = (Document) mJson.get(word);
        if (json == null) {
            json = new Document();
            mJson.put(word, json);
            mDocs.add(json);
            json.put(mKeys[0], word);
            json.put(mKeys[1], status);
        }

        String naure = object.getString(mTitles[2]);
        if (HQTools.isEmpty(naure))
            return null;

        // Fills the first empty slot among nature1 to nature9 unless the nature is already there.
        // For example, rows (A, n), then (A, v), then (A, n) give nature1=n and nature2=v, and the
        // third row changes nothing.
        for (int i = 1; i < 10; i++) {
            String key = "nature" + i;
            String value = json.getString(key);
            if (HQTools.isEmpty(value)) {
                json.put(key, naure);
                break;
            } else if (naure.equals(value))
                //如果已经到最后，或者已经存在
                break;
        }
        return null;
    }

    @Override
    public void onAllDocumentReadComplete() {
        if (mMongoCollection == null)
            return;

        if (mLogPath != null) {
            JSONObject obj = new JSONObject();
            System.out.println("len:" + mDocs.size());
            for (int i = 0; i < mDocs.size(); i++) {
                Document doc = mDocs.get(i);
                // For each document, finds the first missing field among nature1 to nature4 and
                // counts the document under the number of natures before it. So key "1" counts
                // one-nature words, "2" two-nature words and "3" three-nature words. Documents
                // with four or more natures are not counted.
                for (int j = 1; j < 5; j++) {
                    String nature = doc.getString("nature" + j);
                    if (nature == null) {
                        String key = (j - 1) + "";
                        int len = obj.getIntValue(key) + 1;
                        obj.put(key, len);
                        break;
                    }
                }
            }

            System.out.println("all length:" + obj.toJSONString());
            JSONObject data = new JSONObject();
            data.put("有效状态计数", obj.getIntValue("1"));
            data.put("包含两种词性的计数", obj.getIntValue("2"));
            data.put("包含三种词性的计数", obj.getIntValue("3"));
            FileHelper.WriteStrng2File(JSONHelper.formatJson(data.toString()), mLogPath);
        }
        // Documents are inserted only here, after all rows are read, so the dropped collection is
        // refilled in one batch.
        mMongoCollection.insertMany(mDocs);
        System.out.println("===end===");
    }

    @Override
    public void initialize() {

    }

    private void initCollection() {
        if (mMongoCollection == null) {
            // The parent's reader must be a DSMongoReader for this cast to succeed. A null reader
            // leaves the collection unset.
            DSMongoReader reader = (DSMongoReader) getQueryReader();//从父类获得原始数据读取类
            if (reader == null)
                return;
            MDBConnection connection = reader.getDbConnection();//获取到连接数据库的相关类
            mMongoCollection = connection.getDbCollection();//获取到需要操作的表
        }
    }

    private void clearAll() {
        if (mMongoCollection == null)
            return;
        mMongoCollection.drop();
    }


    private void backup() {
        if (mMongoCollection == null)
            return;
        MongoNamespace namespace = mMongoCollection.getNamespace();
        // The backup name is the database name plus backup_words_ plus the backupName param; for
        // example, backupName v1 in database db gives db.backup_words_v1.
        String newName = namespace.getDatabaseName() + ".backup_words_" + mBackupName;
        mMongoCollection.renameCollection(new MongoNamespace(newName));

        //重新拿到当前的表；
        String collectionName = new String(namespace.getCollectionName());
        DSMongoReader reader = (DSMongoReader) getQueryReader();//从父类获得原始数据读取类
        MDBConnection connection = reader.getDbConnection();//获取到连接数据库的相关类
        // After the rename the original name no longer exists. An empty collection is created
        // under it and fetched again, so later calls act on the original name rather than on the
        // backup.
        connection.getMongoDBClient().createCollection(collectionName);
        mMongoCollection = connection.getMongoDBClient().getCollection(collectionName);
    }

    /**
     * 在所有的词里面，清除 mNature 词性；
     */
    protected void clearAllNatures() {
        System.out.println("开始清除所有 " + mNature + " 的词性");
        if (mMongoCollection == null)
            return;
        MongoCursor<Document> docs = mMongoCollection.find().iterator();
        if (docs == null) {
            return;
        }

        while (docs.hasNext()) {
            Document document = docs.next();
            int index = -1;
            int i = 1;
            int count = 0;
            // Counts the leading nature fields up to the first missing one, at most 29, and
            // records the first slot equal to mNature.
            for (; i < 30; i++) {
                String key = "nature" + i;
                String nature = document.getString(key);
                if (nature == null)
                    break;
                count++;
                if (-1 == index && mNature.equals(nature)) {
                    index = i;
                }

            }

            // Documents without mNature are left untouched. A document whose only nature is
            // mNature is deleted rather than updated.
            if (index != -1) {
                Document query = new Document("_id", document.get("_id"));
                // With several natures, the later ones shift down one slot and the last slot is
                // unset. For example, natures n, v, a with mNature v set nature2=a and unset
                // nature3. If the match is already in the last slot, only the unset is sent.
                if (count > 1) {
                    //移动，把后边的往前移；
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
                        } else {
                            updateJson.put(natureText, text);
                            index++;
                        }
                    }
                    Document update = new Document();

                    setUpdateTime(updateJson);

                    if (updateJson.size() > 0) {
                        update.put("$set", updateJson);
                    }
                    if (unSetJson.size() > 0) {
                        update.put("$unset", unSetJson);
                    }

                    mMongoCollection.updateOne(query, update);
                } else //只有一个词性，就直接删除
                    mMongoCollection.deleteOne(query);
            }

        }
        System.out.println("....清除完成....");
    }

    private void setUpdateTime(Document document) {

    }

    /**
     * 添加一个词
     *
     * @param word 要添加的词
     */
    protected void addNature(String word) {
        if (HQTools.isEmpty(word))
            return;
        Document filter = new Document("word", word);
        // Only the first document matching the word is examined. If there is none, addWord inserts
        // a new document holding mNature as nature1.
        MongoCursor<Document> docs = mMongoCollection.find(filter).limit(1).iterator();
        if (docs == null) {
            addWord(word);
            return;
        }
        if (docs.hasNext()) {
            int index = -1;
            Document doc = docs.next();
            // index takes each slot number before the null check, so it ends at the first empty
            // slot. Finding mNature sets it to -1, and nothing is written. For example, nature1=n
            // with mNature v sets nature2=v.
            for (int i = 1; i < 30; i++) {
                String key = "nature" + i;
                String nature = doc.getString(key);
                index = i;
                if (nature == null) {
                    break;
                }
                if (nature.equals(mNature)) {
                    index = -1;
                    break;
                }
            }
            if (index != -1) {
                Document data = new Document("nature" + index, mNature);
                Document update = new Document("$set", data);
                mMongoCollection.updateOne(filter, update);
            }
        } else {
            addWord(word);
            return;
        }
    }

    private void addWord(String word) {
        Document update = new Document();
        update.append("word", word);
        update.append("nature1", mNature);
        mMongoCollection.insertOne(update);
    }


    /**
     * 在所有的词表里查找重复的词
     */
    protected void findMoreWords() {
        System.out.println("开始查找");
        initCollection();
        if (mMongoCollection == null)
            return;
        // Passes a cursor over the whole collection to NatureTools, then prints the arranged
        // result. Nothing is written back.
        MongoCursor<Document> docs = mMongoCollection.find().iterator();
        JSONObject more = NatureTools.findRepeatWords(docs);

        JSONObject result = NatureTools.arrangeRepeatWord(more);
        System.out.println(result.toJSONString());

        System.out.println("查找完成");


    }
}
