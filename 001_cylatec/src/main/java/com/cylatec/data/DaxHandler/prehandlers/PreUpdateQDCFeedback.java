/*
 * Applies quality-check feedback records to MongoDB collections of Q-series tables. preprocess
 * checks each record and dispatches on its Q表类型 value to one per-table update method; every path
 * returns null, so the work is all in the database writes. Each update method takes the reader
 * registered under QSTABLE_READER, asks it for the sub-reader named by Q表类型, and builds a $set
 * from whichever of 备注, DQC反馈提交时间 and QC单行审结果 are non-empty. Some tables also derive a final value
 * from the trimmed result. For birth year, record timestamp and marriage, that value is written
 * with updateMany to every row of the same RID, after the single-row feedback update.
 */
package com.cylatec.data.DaxHandler.prehandlers;

import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.preprocess.AbsPreprocessHandler;
import com.cylatec.data.DaX.reader.DSMongoQtypeReader;
import com.cylatec.data.DaX.reader.DSMongoReader;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bson.BsonDocument;
import org.bson.BsonString;
import org.bson.Document;
import org.bson.conversions.Bson;

public class PreUpdateQDCFeedback extends AbsPreprocessHandler {

    private static final Logger logger = Logger.getLogger(PreUpdateQDCFeedback.class.getSimpleName());
    /**
     * Key into getMultiQueryReaders() for the reader that hands out per-table sub-readers; every
     * update method casts that entry to DSMongoQtypeReader.
     */
    private String QSTABLE_READER = "Q系列表";
    /**
     * Shared pattern for the birth-year age calculation: timestamps are parsed with it, and the
     * year is read back as the first four characters of its formatted output.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");


    /**
     * No parameters are read; table names come from the record itself and from QSTABLE_READER.
     */
    @Override
    public void setParams(JSONObject params) throws Exception {

    }

    /**
     * Writes feedback to the birth-year table and may set 最终-出生年 and QCCode Q0 on every row of the
     * RID. A result of four or more characters gives its first four. A shorter result other than Y
     * is read as an age and turned into a year using the RID's record timestamp. Y sets only the
     * code.
     */
    private void updateBirthYear(JSONObject document){

        String qdcSingleResult = document.getString("QC单行审结果");
        final String qdcFeedbackTime = document.getString("DQC反馈提交时间");
        final String qdComment = document.getString("备注");
        DSMongoQtypeReader qtypeReader = (DSMongoQtypeReader)getMultiQueryReaders().get(QSTABLE_READER);
        //QDO出生年
        DSMongoReader dsBirthYear = qtypeReader.getQtypeReader(document.get("Q表类型").toString());
        Document updateFeedbackDoc = new Document();
        Document updateFinalBirthYear = new Document();

        // Absent or empty values are left out of the $set, so they do not overwrite what is
        // stored.
        if( qdComment != null && !qdComment.isEmpty()  ){
            updateFeedbackDoc.put("备注", new BsonString(qdComment));
        }
        if( qdcFeedbackTime != null && !qdcFeedbackTime.isEmpty()  ){
            updateFeedbackDoc.put("DQC反馈提交时间", new BsonString(qdcFeedbackTime));
        }

        if( qdcSingleResult != null && !qdcSingleResult.isEmpty()  ) {
            // The untrimmed result is stored here; the trimming below affects only the derived
            // final fields.
            updateFeedbackDoc.put("QC单行审结果", new BsonString(qdcSingleResult));
            //使用审结果更新最终字段
            //规则：
            //1 “.0”的去掉
            //2 如果长度不少于4位，取前4位更新“最终-出生年”，同时，更新 qccode=q0
            //3 如果为年龄，若有记录时间戳：能得出正确的结果，则 更新“最终-出生年” 的内容为推算的结果 ，同时，更新 qccode=q0
            //                                    若无记录时间戳，则不处理
            //4 若为大写Y，更新 qccode=q0
            qdcSingleResult = qdcSingleResult.trim();
            // For example "1985.0" becomes "1985" and "35.0" becomes "35" before the length test.
            if (qdcSingleResult.endsWith(".0")){
                qdcSingleResult = qdcSingleResult.substring(0,qdcSingleResult.length() - ".0".length());
            }
            String finalBirthYear = null;
            boolean updateToQ0Code = false;
            int age;
            // Four or more characters are taken as a year: "1985" and "1985年" both give "1985".
            if (qdcSingleResult.length() >= 4){
                updateToQ0Code = true;
                finalBirthYear = qdcSingleResult.substring(0,4);
            }
            else if (!qdcSingleResult.equalsIgnoreCase("Y")){
            //审结果值可能为年龄，根据记录时间戳推算出生年
                try {
                    age = Integer.parseInt(qdcSingleResult);
                    // The timestamp comes from the QDO记录时间戳 table, not from the table being
                    // updated, and only the first document with the same RID is read.
                    DSMongoReader dsRecordTimestamp = qtypeReader.getQtypeReader("QDO记录时间戳");
                    BsonDocument query = new BsonDocument("RID", new BsonString(document.getString("RID")));
                    Document timestampDoc = dsRecordTimestamp.getDbConnection().getDbCollection().find(query).limit(1).first();

                    if (timestampDoc != null) {
                        // 取最终-记录时间戳的值,如果没有值再取记录时间戳的值
                        String finalTStamp = timestampDoc.getString("最终-记录时间戳");
                        // An empty final timestamp falls back to the raw 记录时间戳 value.
                        if (finalTStamp  == null || finalTStamp.equals("")){
                            finalTStamp = timestampDoc.getString("记录时间戳");
                        }
                        // 未提及 is excluded like an empty value, which leaves finalBirthYear null
                        // and writes no final fields.
                        if (finalTStamp != null && !finalTStamp.isEmpty()
                                && !finalTStamp.equals("未提及")) {
                            Date date = sdf.parse(finalTStamp);
                            Calendar cal = Calendar.getInstance();
                            cal.setTime(date);
                            // The age is subtracted from the timestamp's year while month and day
                            // are kept: an age of 35 against a timestamp in year N gives a
                            // formatted year of N-35.
                            cal.set(Calendar.YEAR,cal.get(Calendar.YEAR) - age);
                            finalBirthYear = sdf.format(cal.getTime()).substring(0,4);
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            else if (qdcSingleResult.equalsIgnoreCase("Y")){
                updateToQ0Code = true;
            }

            // A derived year always implies Q0, including on the age path, which sets no flag
            // itself.
            if (finalBirthYear != null){
                updateFinalBirthYear.put("最终-出生年", new BsonString(finalBirthYear));
                updateToQ0Code = true;
            }
            if (updateToQ0Code){
                updateFinalBirthYear.put("QCCode", new BsonString("Q0"));
            }

        }
        // 有需要更新的字段才update
        if ( updateFeedbackDoc.size() > 0 ){
            Bson queryDoc = new BsonDocument("RID", new BsonString(document.getString("RID"))).
                    append("时间类型", new BsonString(document.getString("时间类型")));
            dsBirthYear.getDbConnection().getDbCollection().updateOne(queryDoc, new Document("$set", updateFeedbackDoc));

        }

        if ( updateFinalBirthYear.size() > 0 ){
            BsonDocument queryDoc = new BsonDocument("RID", new BsonString(document.getString("RID")));
            dsBirthYear.getDbConnection().getDbCollection().updateMany(queryDoc, new Document("$set", updateFinalBirthYear));
        }
    }

    /**
     * Writes feedback to the address row matched on RID and 地址类型. Any result other than Y also
     * replaces 最终-地址值 in the same $set. No QCCode is written here.
     */
    private void updateAddress(JSONObject document){

        String qdcSingleResult = document.getString("QC单行审结果");
        final String qdcFeedbackTime = document.getString("DQC反馈提交时间");
        final String qdComment = document.getString("备注");
        DSMongoQtypeReader qtypeReader = (DSMongoQtypeReader)getMultiQueryReaders().get(QSTABLE_READER);
        //QDO地址
        DSMongoReader dsAddress = qtypeReader.getQtypeReader(document.get("Q表类型").toString());

        BsonDocument updateFeedbackDoc = new BsonDocument();

        if( qdComment != null && !qdComment.isEmpty()  ){
            updateFeedbackDoc.put("备注", new BsonString(qdComment));
        }
        if( qdcFeedbackTime != null && !qdcFeedbackTime.isEmpty()  ){
            updateFeedbackDoc.put("DQC反馈提交时间", new BsonString(qdcFeedbackTime));
        }

        if( qdcSingleResult != null && !qdcSingleResult.isEmpty()  ) {
            updateFeedbackDoc.put("QC单行审结果", new BsonString(qdcSingleResult));
            // 使用审结果更新最终字段
            qdcSingleResult = qdcSingleResult.trim();
            // Y leaves the final value untouched; any other trimmed text becomes the final value
            // as is, with no check on its content.
            if (!qdcSingleResult.equalsIgnoreCase("Y")){
                updateFeedbackDoc.put("最终-地址值", new BsonString(qdcSingleResult));
            }
        }

        // 有需要更新的字段才update
        if ( updateFeedbackDoc.size() > 0 ){
            BsonDocument queryDoc = new BsonDocument("RID", new BsonString(document.getString("RID"))).
                    append("地址类型", new BsonString(document.getString("地址类型")));
            dsAddress.getDbConnection().getDbCollection().updateOne(queryDoc, new Document("$set", updateFeedbackDoc));

        }

    }

    /**
     * Same pattern as updateAddress for the smoking table, except that the row is matched on RID
     * alone and a result other than Y replaces 最终-吸烟.
     */
    private void updateXiYan(JSONObject document){

        String qdcSingleResult = document.getString("QC单行审结果");
        final String qdcFeedbackTime = document.getString("DQC反馈提交时间");
        final String qdComment = document.getString("备注");
        DSMongoQtypeReader qtypeReader = (DSMongoQtypeReader)getMultiQueryReaders().get(QSTABLE_READER);
        //QDO吸烟
        DSMongoReader dsXiYan = qtypeReader.getQtypeReader(document.get("Q表类型").toString());

        BsonDocument updateFeedbackDoc = new BsonDocument();

        if( qdComment != null && !qdComment.isEmpty()  ){
            updateFeedbackDoc.put("备注", new BsonString(qdComment));
        }
        if( qdcFeedbackTime != null && !qdcFeedbackTime.isEmpty()  ){
            updateFeedbackDoc.put("DQC反馈提交时间", new BsonString(qdcFeedbackTime));
        }

        if( qdcSingleResult != null && !qdcSingleResult.isEmpty()  ) {
            updateFeedbackDoc.put("QC单行审结果", new BsonString(qdcSingleResult));
            // 使用审结果更新最终字段
            qdcSingleResult = qdcSingleResult.trim();
            if (!qdcSingleResult.equalsIgnoreCase("Y")){
                updateFeedbackDoc.put("最终-吸烟", new BsonString(qdcSingleResult));
            }
        }

        // 有需要更新的字段才update
        if ( updateFeedbackDoc.size() > 0 ){
            BsonDocument queryDoc = new BsonDocument("RID", new BsonString(document.getString("RID")));
            // updateOne changes only the first document with this RID, even if the collection
            // holds several.
            dsXiYan.getDbConnection().getDbCollection().updateOne(queryDoc, new Document("$set", updateFeedbackDoc));

        }

    }

    /**
     * Same pattern for the drinking table: a result other than Y is written to 最终-饮酒 on the first
     * row with the RID.
     */
    private void updateYinJiu(JSONObject document){

        String qdcSingleResult = document.getString("QC单行审结果");
        final String qdcFeedbackTime = document.getString("DQC反馈提交时间");
        final String qdComment = document.getString("备注");
        DSMongoQtypeReader qtypeReader = (DSMongoQtypeReader)getMultiQueryReaders().get(QSTABLE_READER);
        //QDO饮酒
        DSMongoReader dsYinJiu = qtypeReader.getQtypeReader(document.get("Q表类型").toString());

        BsonDocument updateFeedbackDoc = new BsonDocument();

        if( qdComment != null && !qdComment.isEmpty()  ){
            updateFeedbackDoc.put("备注", new BsonString(qdComment));
        }
        if( qdcFeedbackTime != null && !qdcFeedbackTime.isEmpty()  ){
            updateFeedbackDoc.put("DQC反馈提交时间", new BsonString(qdcFeedbackTime));
        }

        if( qdcSingleResult != null && !qdcSingleResult.isEmpty()  ) {
            updateFeedbackDoc.put("QC单行审结果", new BsonString(qdcSingleResult));
            // 使用审结果更新最终字段
            qdcSingleResult = qdcSingleResult.trim();
            if (!qdcSingleResult.equalsIgnoreCase("Y")){
                updateFeedbackDoc.put("最终-饮酒", new BsonString(qdcSingleResult));
            }
        }

        // 有需要更新的字段才update
        if ( updateFeedbackDoc.size() > 0 ){
            BsonDocument queryDoc = new BsonDocument("RID", new BsonString(document.getString("RID")));
            dsYinJiu.getDbConnection().getDbCollection().updateOne(queryDoc, new Document("$set", updateFeedbackDoc));

        }

    }

    /**
     * Same pattern for the sex table: a result other than Y is written to 最终-性别 on the first row
     * with the RID.
     */
    private void updateXingBie(JSONObject document){

        String qdcSingleResult = document.getString("QC单行审结果");
        final String qdcFeedbackTime = document.getString("DQC反馈提交时间");
        final String qdComment = document.getString("备注");
        DSMongoQtypeReader qtypeReader = (DSMongoQtypeReader)getMultiQueryReaders().get(QSTABLE_READER);
        //QDO性别
        DSMongoReader dsXingBie = qtypeReader.getQtypeReader(document.get("Q表类型").toString());

        BsonDocument updateFeedbackDoc = new BsonDocument();

        if( qdComment != null && !qdComment.isEmpty()  ){
            updateFeedbackDoc.put("备注", new BsonString(qdComment));
        }
        if( qdcFeedbackTime != null && !qdcFeedbackTime.isEmpty()  ){
            updateFeedbackDoc.put("DQC反馈提交时间", new BsonString(qdcFeedbackTime));
        }

        if( qdcSingleResult != null && !qdcSingleResult.isEmpty()  ) {
            updateFeedbackDoc.put("QC单行审结果", new BsonString(qdcSingleResult));
            // 使用审结果更新最终字段
            qdcSingleResult = qdcSingleResult.trim();
            if (!qdcSingleResult.equalsIgnoreCase("Y")){
                updateFeedbackDoc.put("最终-性别", new BsonString(qdcSingleResult));
            }
        }

        // 有需要更新的字段才update
        if ( updateFeedbackDoc.size() > 0 ){
            BsonDocument queryDoc = new BsonDocument("RID", new BsonString(document.getString("RID")));
            dsXingBie.getDbConnection().getDbCollection().updateOne(queryDoc, new Document("$set", updateFeedbackDoc));

        }

    }

    /**
     * Writes feedback to the record-timestamp row matched on RID and 时间类型. When the trimmed result
     * has exactly 19 characters, the length of the yyyy-MM-dd HH:mm:ss pattern, it is copied to
     * 最终-记录时间戳 on every row of the RID, together with QCCode Q0. Only the length is checked, not
     * the format.
     */
    private void updateRecordTimestamp(JSONObject document){

        String qdcSingleResult = document.getString("QC单行审结果");
        final String qdcFeedbackTime = document.getString("DQC反馈提交时间");
        final String qdComment = document.getString("备注");
        DSMongoQtypeReader qtypeReader = (DSMongoQtypeReader)getMultiQueryReaders().get(QSTABLE_READER);
        //QDO记录时间戳
        DSMongoReader dsRecordTimestamp = qtypeReader.getQtypeReader(document.get("Q表类型").toString());
        Document updateFeedbackDoc = new Document();
        Document updateFinalTimestamp = new Document();

        if( qdComment != null && !qdComment.isEmpty()  ){
            updateFeedbackDoc.put("备注", new BsonString(qdComment));
        }
        if( qdcFeedbackTime != null && !qdcFeedbackTime.isEmpty()  ){
            updateFeedbackDoc.put("DQC反馈提交时间", new BsonString(qdcFeedbackTime));
        }

        if( qdcSingleResult != null && !qdcSingleResult.isEmpty()  ) {
            updateFeedbackDoc.put("QC单行审结果", new BsonString(qdcSingleResult));
            // 使用审结果更新最终字段
            qdcSingleResult = qdcSingleResult.trim();
            boolean updateToQ0Code = false;
            // A result of any other length that is not Y sets no final field; a 10-character
            // value, for instance, only updates the feedback row.
            if (qdcSingleResult.length() == 19){
                updateFinalTimestamp.put("最终-记录时间戳", new BsonString(qdcSingleResult));
                updateToQ0Code = true;
            }
            else if (qdcSingleResult.equalsIgnoreCase("Y")){
                updateToQ0Code = true;
            }

            if (updateToQ0Code){
                updateFinalTimestamp.put("QCCode", new BsonString("Q0"));
            }

        }

        if ( updateFeedbackDoc.size() > 0 ){
            Bson queryDoc = new BsonDocument("RID", new BsonString(document.getString("RID"))).
                    append("时间类型", new BsonString(document.getString("时间类型")));
            dsRecordTimestamp.getDbConnection().getDbCollection().updateOne(queryDoc, new Document("$set", updateFeedbackDoc));

        }

        // Runs after the feedback update and covers all rows sharing the RID, whatever their 时间类型.
        if ( updateFinalTimestamp.size() > 0 ){
            BsonDocument queryDoc = new BsonDocument("RID", new BsonString(document.getString("RID")));
            dsRecordTimestamp.getDbConnection().getDbCollection().updateMany(queryDoc, new Document("$set", updateFinalTimestamp));

        }
    }

    /**
     * Writes feedback to the marriage row matched on RID and 婚姻类型. If the trimmed result is one of
     * five allowed values, it also sets 最终-婚姻状况 on every row of the RID. Y has no special meaning
     * here, and no QCCode is written.
     */
    private void updateMarriages(JSONObject document){

        String qdcSingleResult = document.getString("QC单行审结果");
        final String qdcFeedbackTime = document.getString("DQC反馈提交时间");
        final String qdComment = document.getString("备注");
        DSMongoQtypeReader qtypeReader = (DSMongoQtypeReader)getMultiQueryReaders().get(QSTABLE_READER);
        //QDO婚姻状况
        DSMongoReader dsMarriage = qtypeReader.getQtypeReader(document.get("Q表类型").toString());
        Document updateFeedbackDoc = new Document();
        Document updateFinalMarriages = new Document();

        if( qdComment != null && !qdComment.isEmpty()  ){
            updateFeedbackDoc.put("备注", new BsonString(qdComment));
        }
        if( qdcFeedbackTime != null && !qdcFeedbackTime.isEmpty()  ){
            updateFeedbackDoc.put("DQC反馈提交时间", new BsonString(qdcFeedbackTime));
        }

        if( qdcSingleResult != null && !qdcSingleResult.isEmpty()  ) {
            updateFeedbackDoc.put("QC单行审结果", new BsonString(qdcSingleResult));
            // 使用审结果更新最终字段
            qdcSingleResult = qdcSingleResult.trim();
            // Matching is exact; any value outside this list updates only the feedback fields.
            String[] cRange = {"未婚","已婚","丧偶","离婚","未提及"};
            boolean legal = false;
            for (int i=0;i<cRange.length;i++){
                if (qdcSingleResult.equals(cRange[i])){
                    legal = true;
                    break;
                }
            }
            if (legal){
                // 有效值
                updateFinalMarriages.put("最终-婚姻状况", new BsonString(qdcSingleResult));
            }

        }
        if ( updateFeedbackDoc.size() > 0 ){
            Bson queryDoc = new BsonDocument("RID", new BsonString(document.getString("RID"))).
                    append("婚姻类型", new BsonString(document.getString("婚姻类型")));
            dsMarriage.getDbConnection().getDbCollection().updateOne(queryDoc, new Document("$set", updateFeedbackDoc));

        }

        if ( updateFinalMarriages.size() > 0 ){
            BsonDocument queryDoc = new BsonDocument("RID", new BsonString(document.getString("RID")));
            dsMarriage.getDbConnection().getDbCollection().updateMany(queryDoc, new Document("$set", updateFinalMarriages));

        }
    }

    /**
     * Empty records are skipped silently. Records that lack the key OID, or have no Q表类型, are
     * logged and skipped. Known types are updated in place. A null return means nothing is passed
     * on.
     */
    @Override
    public JSONObject preprocess(JSONObject object) {
        JSONObject document = object;
        if (object.size() == 0){
            return null;
        }

        // OID is only checked for presence; the update methods match rows by RID.
        if ( !document.containsKey("OID")  ){
            logger.info("不存在OID: " + object);
            return null;
        }

        Object otableType = object.getString("Q表类型");
        if (otableType == null || otableType.equals("")){
            logger.log(Level.INFO, "该条数据没Q表类型 －> object: " + object);
            return null;
        }
        else if (otableType.equals("QDO出生年")){
            updateBirthYear(object);
        }
        else if (otableType.equals("QDO地址")){
            updateAddress(object);
        }
        else if (otableType.equals("QDO吸烟")){
            updateXiYan(document);
        }
        else if (otableType.equals("QDO饮酒")){
            updateYinJiu(document);
        }
        else if (otableType.equals("QDO性别")){
            updateXingBie(document);
        }
        else if (otableType.equals("QDO婚姻状况")){
            updateMarriages(document);
        }
        else if (otableType.equals("QDO记录时间戳")){
            updateRecordTimestamp(document);
        }
        else if (otableType.equals("QDI诊断") || otableType.equals("QSY症状")){
            // QDI诊断的数据不用更新，所以直接过滤

        }
        else{
            logger.log(Level.INFO, "尚不支持的类型: " + otableType);
        }
        return null;
    }

    /**
     * Nothing to set up; readers are looked up again on each call.
     */
    @Override
    public void initialize() {

    }
}
