/*
 * Writes JSON objects as rows of a single-sheet xlsx file. The constructor writes the heading row,
 * add appends one row per object with cells in heading order, and save writes the file and closes
 * the workbook.
 */
package com.cylatec.data.DaxHandler.prehandlers.oid;

import com.alibaba.fastjson.JSONObject;

import java.io.FileOutputStream;

import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class JSON2Excel {

    private SXSSFWorkbook sxssfWorkbook;

    private SXSSFSheet sxssfSheet;

    /**
     * Index of the next row to create. Row 0 holds the headings.
     */
    private int rowIndex = 0;

    private SXSSFRow row;

    private String[] title;

    private String fileName;

    public JSON2Excel(String filename, String[] title) {
        this.fileName = filename;
        // The streaming workbook keeps at most 1500 rows in memory and flushes older ones to
        // temporary storage.
        this.sxssfWorkbook = new SXSSFWorkbook(1500);
        this.sxssfSheet = sxssfWorkbook.createSheet();
        row = sxssfSheet.createRow(rowIndex++);
        this.title = title;
        for (int i = 0; i < title.length; i++) {
            String cellValue = title[i];
            SXSSFCell cell = row.createCell(i);
            cell.setCellValue(cellValue);

        }
    }

    public void add(JSONObject o) {
        if (o != null) {
            row = sxssfSheet.createRow(rowIndex++);
            for (int i = 0; i < title.length; i++) {
                String key = title[i];
                SXSSFCell cell = row.createCell(i);
                // Each cell holds the object's value for that heading as a string. Keys outside
                // the headings are ignored.
                cell.setCellValue(o.getString(key));
            }

        }

    }

    public void save() {
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(fileName);
            sxssfWorkbook.write(fileOutputStream);
            // The workbook is closed here, so the writer is not reused after save.
            sxssfWorkbook.close();
            fileOutputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
