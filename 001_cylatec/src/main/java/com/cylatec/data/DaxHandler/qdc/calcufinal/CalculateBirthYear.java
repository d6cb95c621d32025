/*
 * Derives the final birth year. The raw value is read as a year, as an age counted back from the
 * record timestamp, or as a "Y" flag that copies the raw 出生年 field. The result goes through
 * updateMany with criteria holding only the record's RID.
 */
package com.cylatec.data.DaxHandler.qdc.calcufinal;

import com.alibaba.fastjson.JSONObject;
import com.mongodb.client.MongoCollection;

import java.util.Calendar;
import java.util.Date;

import org.bson.Document;

public class CalculateBirthYear extends FinalCalculate {
    @Override
    public String getType() {
        return "QDO出生年";
    }

    @Override
    public String getTitle() {
        return "出生年";
    }

    @Override
    public void calculate(MongoCollection<Document> collection, JSONObject doc) {
        // Uses getUpdateDocumentMany rather than the single-row builder. The override below is
        // reached only through that inherited path.
        Document update = getUpdateDocumentMany(doc);

        updateMany(collection, new Document("RID", doc.get("RID")), update);
    }

    @Override
    protected Document getUpdateDocumentSingle(JSONObject doc) {
        Document updateFinalBirthYear = new Document();

        String qdcSingleResult = getQDCSingleResult(doc);

        if (qdcSingleResult != null && !qdcSingleResult.isEmpty()) {
            qdcSingleResult = qdcSingleResult.trim();

            // Drops a trailing ".0" left by numeric conversion, for example "1985.0" becomes
            // "1985".
            if (qdcSingleResult.endsWith(".0")) {
                qdcSingleResult = qdcSingleResult.substring(0, qdcSingleResult.length() - ".0".length());
            }

            String finalBirthYear = null;
            boolean updateToQ0Code = false;
            // Four or more characters are taken as starting with the year, so "19850302" gives
            // "1985".
            if (qdcSingleResult.length() >= 4) {
                updateToQ0Code = true;
                finalBirthYear = qdcSingleResult.substring(0, 4);
            } else if (!qdcSingleResult.equalsIgnoreCase("Y")) {
                // a short value is treated as an age and subtracted from the record timestamp year
                try {
                    // A value such as "45" is taken as an age. A timestamp whose year is 2020 then
                    // gives 1975. A non-numeric value or an unparsable timestamp is caught and
                    // printed, and the year stays null.
                    int age = Integer.parseInt(qdcSingleResult);
                    JSONObject timestampDoc = doc;
                    if (timestampDoc != null) {
                        // The final timestamp is preferred, and the raw 记录时间戳 is used when it is
                        // null or empty.
                        String finalTStamp = timestampDoc.getString("最终-记录时间戳");
                        if (finalTStamp == null || finalTStamp.equals("")) {
                            finalTStamp = timestampDoc.getString("记录时间戳");
                        }
                        if (finalTStamp != null && !finalTStamp.isEmpty() && !finalTStamp.equals("未提及")) {
                            Date date = mSDF.parse(finalTStamp);
                            Calendar cal = Calendar.getInstance();
                            cal.setTime(date);
                            cal.set(Calendar.YEAR, cal.get(Calendar.YEAR)-age);
                            finalBirthYear = mSDF.format(cal.getTime()).substring(0, 4);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (qdcSingleResult.equalsIgnoreCase("Y")) {
                updateToQ0Code = true;
                // If 出生年 is absent, the year stays null, but Q0 is still put because the flag is
                // already set.
                finalBirthYear = doc.getString(getTitle());
            }

            if (finalBirthYear != null) {
                updateFinalBirthYear.put(getFinlTitle(), finalBirthYear);
                updateToQ0Code = true;
            }
            if (updateToQ0Code) {
                putQCCode(updateFinalBirthYear, "Q0");
            }
        }

        // Runs when nothing was derived. Because of the null check, an existing final value is
        // left untouched.
        if (updateFinalBirthYear.isEmpty()) {
            String t = doc.getString(getFinlTitle());
            if (t == null) {
                String finalTStamp = doc.getString("出生年");
                if (finalTStamp == null)
                    finalTStamp = "未提及";

                updateFinalBirthYear.put(getFinlTitle(), finalTStamp);
            }
        }

        return updateFinalBirthYear;
    }

}
