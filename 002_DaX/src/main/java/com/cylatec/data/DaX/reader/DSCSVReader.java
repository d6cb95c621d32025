/*
 * Reads a CSV file one record at a time and turns each record into a JSONObject keyed by the
 * header titles. The constructor opens the main reader and takes the first record as the titles.
 * It then reads the whole file once with a second reader to count records. nextDocument,
 * getReadCount and close all use that one main reader in sequence, and resetTitle may rename
 * titles between reads.
 */
package com.cylatec.data.DaX.reader;

import com.alibaba.fastjson.JSONObject;
import com.csvreader.CsvReader;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;

public class DSCSVReader extends AbsDSReader {

    private ArrayList<String> titles = new ArrayList<>();
    private CsvReader reader = null;
    /**
     * Counts every record, header included; getTotalCount subtracts one for the header.
     */
    private int totalCount = 0;
    private int readedCount = 0;

    public DSCSVReader(JSONObject config) throws Exception {
        super(config);
        loadCSV(config);
    }

    private void loadCSV(JSONObject config) throws Exception {
        if (config.getString("charset") != null) {
            // Fields are split on commas, and the charset is used only when "charset" is given.
            reader = new CsvReader(config.getString("filename"), ',', Charset.forName(config.getString("charset")));
        } else {
            reader = new CsvReader(config.getString("filename"));
        }
        // Consumes the header so that the first nextDocument call returns the first data row.
        reader.readRecord();
        titles.addAll(Arrays.asList(reader.getValues()));
        // This separate reader only counts records. Without "charset" it decodes as ISO-8859-1,
        // which may differ from the main reader's default.
        CsvReader counter = new CsvReader(config.getString("filename"), ',', Charset.forName(config.getString("charset") != null ? config.getString("charset") : "ISO-8859-1"));
        while (counter.readRecord()) {
            totalCount++; // 记录数(含标题行)
        }
        counter.close();
    }

    /**
     * Rebuilds the title list by passing each old title through the callback in column order.
     * Values already read keep their old keys, and a null callback leaves the titles unchanged.
     */
    public void resetTitle(ResetTitleCallback callback) {
        if (callback == null) {
            return;
        }
        ArrayList<String> oldTitles = titles;
        titles = new ArrayList<>();
        for (int i = 0; i < oldTitles.size(); i++) {
            titles.add(callback.rename(oldTitles.get(i)));
        }
    }

    @Override
    public JSONObject nextDocument() {
        try {
            // When no record is left, the values array is empty, so the length check below ends
            // the stream with null.
            reader.readRecord();
            String[] values = reader.getValues();
            if (values.length == 0) {
                return null;
            } else {
                // A row is counted before its length is checked, so a mismatched row still raises
                // the read count.
                readedCount++;
                // A row whose field count differs from the header throws a RuntimeException rather
                // than an IOException, so the catch below does not swallow it.
                if (values.length != titles.size()) {
                    throw new RuntimeException("数据和header不一样");
                }
                JSONObject result = new JSONObject();
                for (int i = 0; i < values.length; i++) {
                    result.put(titles.get(i), values[i]);
                }
                return result;
            }
        } catch (IOException e) { // 数据和header不一样的错误要交给任务
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void verifyConfig(JSONObject configRoot) {
    }

    @Override
    public long getTotalCount() {
        // Example: a header and three data rows give totalCount 4, so this returns 3.
        return totalCount - 1;
    }

    @Override
    public void close() {
        if (reader != null) {
            reader.close();
        }
    }

    @Override
    public long getReadCount() {
        return readedCount;
    }

    @Override
    public boolean isDBTask() {
        return false;
    }

    @Override
    public Object getConnection() {
        return null;
    }

    /**
     * Maps one old column title to its new name; resetTitle uses it.
     */
    public interface ResetTitleCallback {
        String rename(String title);
    }

}
