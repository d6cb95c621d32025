/*
 * Builds patient records from incoming rows and skips ids that are already known. On the first row
 * it loads every "_id" of the "compareDB" collection into PatientIdArr, and any row whose
 * "patientId" is in that list yields null. For a new id, the name is the first "formattedText"
 * value under "info", with "。" removed and trimmed. A non-empty name returns a new patient object
 * and adds the id to the list; an empty name queues a MongoDB document instead. After all rows are
 * read, queued documents whose id has since entered the list are dropped, and the rest are
 * inserted in one batch.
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bson.Document;

public class PreCreatePatientHandler extends AbsPreprocessHandler {
    /**
     * Set after the first preprocess call, so the collection is scanned only once per handler
     * instance.
     */
    boolean isInit;

    /**
     * Holds the ids loaded from the collection plus the ids returned as patient objects during
     * this run; matching uses exact string equality.
     */
    private ArrayList<String> PatientIdArr = new ArrayList<>();
    private MongoCollection<Document> mMongoCollection;
    private FindIterable<Document> mFindable;
    /**
     * Formatted once when the handler is created; the records built by setMap use a fresh Date
     * instead.
     */
    private String mCreateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());

    /**
     * Documents for patients with an empty name, held until onAllDocumentReadComplete;
     * isContainsDocument keeps out duplicates by "_id".
     */
    private List<Document> documentlist = new ArrayList<>();

    @Override
    public void initialize() {

    }

    @Override
    public void onAllDocumentReadComplete() {
        super.onAllDocumentReadComplete();
        if(documentlist == null || documentlist.size() == 0){
            return;
        }

        handlingDocument();
    }

    /**
     * Uses the iterator's remove so entries can be dropped while the list is walked. Example: if
     * "p1" is queued with an empty name and a later row for "p1" has a name, "p1" enters
     * PatientIdArr and its queued document is not inserted.
     */
    private void handlingDocument() {
        Iterator<Document> document = documentlist.iterator();
        while(document.hasNext()){
            String document_id = document.next().getString("_id");
            for(String patient_id : PatientIdArr){
                if(document_id.equals(patient_id)){
                    document.remove();
                }
            }
        }
        if (!documentlist.isEmpty()) {
            mMongoCollection.insertMany(documentlist);
        }
    }


    @Override
    public JSONObject preprocess(JSONObject object) {

        if(object == null || object.isEmpty()){
            return null;
        }
        String patientId = object.getString("patientId");
        // Called on every row but only fetches the collection while it is still null; with no
        // "compareDB" reader it stays null, getPatientIdArr loads nothing, and every id counts as
        // new.
        initCollection();
        if(!isInit){
            getPatientIdArr();
            isInit = true;
        }
        // The id list is only ever appended to, so a second row with the id of an already returned
        // patient yields null.
        boolean isNeedInsert = !isContains(PatientIdArr,patientId);
        if(isNeedInsert){
            return setPatient(object,patientId);
        }
        return null;
    }

    private void initCollection() {
        if (mMongoCollection == null) {
            DSMongoReader reader = (DSMongoReader) getMultiQueryReaders().get("compareDB");
            if (reader == null) {
                return;
            }
            MDBConnection connection = reader.getDbConnection();
            mMongoCollection = connection.getDbCollection();
        }
    }

    /**
     * Expects "info" to hold a non-empty "formattedText" array whose first element has a "value";
     * the name is read from there alone.
     */
    private String getPatientName(JSONObject object) {
        JSONObject patientInfo = object.getJSONObject("info");
        JSONArray formattedText = patientInfo.getJSONArray("formattedText");
        return formattedText.getJSONObject(0).getString("value");
    }

    private JSONObject setPatient(JSONObject object,String patientId) {
        JSONObject patient = new JSONObject();
        // setMap computes the name again with the same cleanup, so the check here and the stored
        // "name" agree.
        String patientName = getPatientName(object).replaceAll("。","").trim();

        Map<String,Object> dataMap = setMap(object);

        //如果patientName为空则只插入patient的信息,到外面判断
        if(patientName.equals("")){
            if(!isContainsDocument(documentlist,object.getString("patientId"))){
                Document ducument = new Document();
                for (Map.Entry<String,Object> entry : dataMap.entrySet()){
                    ducument.append(entry.getKey(),entry.getValue());
                }
                documentlist.add(ducument);
            }
            return null;
        }

        for (Map.Entry<String,Object> entry : dataMap.entrySet()){
            patient.put(entry.getKey(),entry.getValue());
        }
        // Recording the id here makes later rows with the same id skip, and lets handlingDocument
        // drop a queued nameless document for it.
        PatientIdArr.add(object.getString("patientId"));
        return patient;
    }

    private boolean isContains(ArrayList<String> Patient_IdArr, String _id) {
        for(String patient_id : Patient_IdArr){
            if(patient_id.equals(_id)){
                return  true;
            }
        }
        return false;
    }

    private boolean isContainsDocument(List<Document> Patient_IdArr, String _id) {
        for(Document patient_id : Patient_IdArr){
            String id = patient_id.getString("_id");
            if(id.equals(_id)){
                return  true;
            }
        }
        return false;
    }

    //得到患者Id集合
    protected void getPatientIdArr() {
        // Without a collection the id list stays empty.
        if (mMongoCollection == null) {
            return;
        }

        // Scans the whole collection with no filter and reads each "_id" as a string.
        mFindable = mMongoCollection.find();

        MongoCursor<Document> docs = mFindable.iterator();
        while (docs.hasNext()) {
            Document document = docs.next();
            String _id = document.getString("_id");
            PatientIdArr.add(_id);
        }

    }

    /*
     存入mongodb patient的基本信息
     */
    protected Map<String,Object> setMap(JSONObject object){
        // The LinkedHashMap keeps insertion order, so both the stored document and the returned
        // patient list "_id", "createTime", "source", "userId", "batchNo", "name" in that order.
        Map<String,Object> dataMap = new LinkedHashMap<>();
        dataMap.put("_id",object.getString("patientId"));
        dataMap.put("createTime",new Date());
        dataMap.put("source","Insight导入");
        dataMap.put("userId","import_user_01");
        dataMap.put("batchNo",object.getString("batchNo"));
        dataMap.put("name",getPatientName(object).replaceAll("。","").trim());
        return dataMap;
    }

}
