/*
 * Holds one workbook's rows in memory as JSON objects, rewrites a chosen OID column in place, and
 * saves the rows to a new xlsx file through JSON2Excel. The constructor must finish loading before
 * update is called, and write is called once after all updates.
 */
package com.cylatec.data.DaxHandler.prehandlers.oid;

import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.reader.DSExcelReader2;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public class ExcelOIDUpdate {

    public ArrayList<JSONObject> allDocument = new ArrayList<JSONObject>();
    private String OIDColuem, outPath;

    /**
     * The OID column defaults to "OID" when null. The output file's parent folder is created up
     * front. The reader is closed even when reading fails, and errors from closing are ignored.
     */
    public ExcelOIDUpdate(String excelPath, String outPath, String OIDColuem) throws Exception {
        DSExcelReader2 reader = null;
        this.OIDColuem = OIDColuem;
        if (this.OIDColuem == null)
            this.OIDColuem = "OID";
        File file = new File(outPath).getParentFile();
        if (!file.exists())
            file.mkdirs();
        this.outPath = outPath;
        try {
            JSONObject config = new JSONObject();
            config.put("filename", excelPath);
            reader = new DSExcelReader2(config);
            JSONObject current = null;
            while ((current = reader.nextDocument()) != null) {
                allDocument.add(current);
            }
        } catch (Exception e) {
            throw e;
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * Every row whose column equals oldOID keeps its previous value under the column name plus
     * "_OLD", then takes newOID. Rows with a null column never match.
     */
    public void update(String oldOID, String newOID) {
        for (JSONObject json : allDocument) {
            String oid = json.getString(this.OIDColuem);
            if (oldOID.equals(oid)) {
                json.put(this.OIDColuem + "_OLD", oid);
                json.put(this.OIDColuem, newOID);
            }
        }
    }

    public void write() {
        // An empty workbook produces no output file. Write errors are printed, not thrown.
        if (this.allDocument.size() > 0) {
            JSON2Excel writter = null;
            try {
                writter = this.createWriter(this.allDocument.get(0), this.outPath);
                for (JSONObject current : this.allDocument) {
                    writter.add(current);
                }
                writter.save();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Headings come from the first row's keys only, so keys that appear only in later rows are not
     * written. "OID_OLD" is always added so that column exists even if the first row was never
     * updated.
     */
    private JSON2Excel createWriter(JSONObject current, String outPath) throws Exception {
        ArrayList<String> headings = new ArrayList<String>();
        JSONObject config = new JSONObject();
        config.put("filename", outPath);
        config.put("headings", headings);
        Iterator<String> key = current.keySet().iterator();
        while (key.hasNext()) {
            String keyName = key.next();
            headings.add(keyName);
        }
        if (!headings.contains("OID_OLD")) {
            headings.add("OID_OLD");
        }
        String[] titleArray = new String[headings.size()];

        return new JSON2Excel(outPath, headings.toArray(titleArray));
    }

}
