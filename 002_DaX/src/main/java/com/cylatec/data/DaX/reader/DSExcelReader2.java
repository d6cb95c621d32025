/*
 * Streams the first sheet of an .xlsx file row by row through StreamingReader, caching up to 1500
 * rows, so the workbook is not loaded whole. The constructor takes the first row from the iterator
 * as the title row, using the same rules as DSExcelReader. Each nextDocument call then pulls rows
 * until one has a cell under a title and maps it to a JSON object. The iterator only moves
 * forward, so rows are read once and the total is reported as unknown.
 */
package com.cylatec.data.DaX.reader;

import com.alibaba.fastjson.JSONObject;
import com.monitorjbl.xlsx.StreamingReader;
import com.cylatec.data.DaX.jsonlizer.CollectionJsonlizer;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

public class DSExcelReader2 extends AbsDSReader {
    private Workbook workbook;
    private Sheet sheet;
    private Iterator<Row> rowIterator;
    private long readCount = 0;

    private int lastTitleNum;
    private int firstTitleNum;

    private boolean filename2obj = false;
    /**
     * One instance, put by reference into every document when filename2obj is set.
     */
    private JSONObject filenameObj = new JSONObject();

    /**
     * Titles in column order: entry k belongs to column firstTitleNum + k.
     */
    protected ArrayList<String> titles = new ArrayList<String>();

    public DSExcelReader2(JSONObject config) throws Exception
    {
        super(config);
        //获取文件名
        String filename = config.getString("filename");
        filename2obj = config.getBooleanValue("filename2obj");
        createFilenameObj(filename);

        File file = new File(config.getString("filename"));
        workbook = StreamingReader.builder().rowCacheSize(1500).open(file);
        sheet = workbook.getSheetAt(0);
        rowIterator = sheet.iterator();
        // The header row is taken from the iterator, so realDoNextDocument starts at the row after
        // it.
        Row rowTitles = rowIterator.next();

        if(rowTitles == null){
            return;
        }
        // getLastCellNum is one past the last cell, so the loop ends on a null cell that trims
        // lastTitleNum back to the last title column.
        lastTitleNum = rowTitles.getLastCellNum();
        firstTitleNum = rowTitles.getFirstCellNum();
        for(int i=firstTitleNum;i<=lastTitleNum;i++)
        {
            Cell cell = rowTitles.getCell(i);
            if(cell == null){
                // 当有一个表头为空时，认为后面的列都为空
                lastTitleNum = i - 1;
                break;
            }
            if (cell.getCellType() == Cell.CELL_TYPE_STRING)
            {
                String title = cell.getStringCellValue();
                titles.add(title.trim());
            } else {
                // Only column 0 may hold a non-string header, and a blank one gets a fixed
                // placeholder title.
                if(i != 0){
                    throw new RuntimeException("Unsupported cell type, 第一行表头只允许字符串!");
                }else{
                    String title = cell.getStringCellValue();
                    if(title.trim().equals("")){
                        title = "无表头";
                    }
                    titles.add(title);
                }
            }
        }

    }

    @Override
    public JSONObject realDoNextDocument() {
        boolean hasNext = rowIterator.hasNext();
        if(hasNext == false){
            return null;
        }
        Row row = rowIterator.next();
        {
            Hashtable<String, Object> oneDoc = new Hashtable<String, Object>();
            int index = 0;
            for(int i=firstTitleNum;i<=lastTitleNum;i++)
            {
                Cell cell = row.getCell(i);
                /* 过滤null */
                if (cell != null){
                    Object cellValue = DSExcelReader.getCellValue(cell);
                    oneDoc.put(titles.get(index), cellValue);
                }
                index ++;
            }
            // A row with no cells under any title is skipped by recursing to the next row. Null is
            // returned once the iterator is exhausted.
            if(oneDoc.size() == 0){
                return realDoNextDocument();
            }
            JSONObject  res = CollectionJsonlizer.toJSONObject(oneDoc);
            if(filename2obj){
                res.put("filename", filenameObj);
            }
            return res;
        }
    }
    @Override
    public JSONObject nextDocument() throws Exception {
        if(eMapReduce != null){
            JSONObject object =  eMapReduce.nextDocument();
            if(object == null)  eMapReduce = null;
            return object;
        }
        return realDoNextDocument();
    }

    /**
     * Same layout as in DSExcelReader: "/data/a-b.xlsx" gives wos_filename "a-b" and filename
     * {"0":"a","1":"b"}.
     */
    private void createFilenameObj(String filename) {
        filenameObj.put("full_ws_filename", filename);
        int dotIdx = filename.lastIndexOf('.');
        if(dotIdx>=0){
            filenameObj.put("full_wos_filename", filename.substring(0,dotIdx));
        }
        int slashIdx = filename.lastIndexOf('/');
        if(slashIdx >= 0){
            filename = filename.substring(slashIdx + 1);;
        }
        filenameObj.put("ws_filename", filename);
        dotIdx = filename.lastIndexOf('.');
        if(dotIdx >= 0){
            filename = filename.substring(0, dotIdx);
            filenameObj.put("wos_filename", filename);
        }
        if(filename.length() > 0){
            JSONObject fn = new JSONObject();
            filenameObj.put("filename", fn);
            StringTokenizer st = new StringTokenizer(filename, "-－");
            int index = 0;
            while(st.hasMoreTokens()){
                fn.put("" + index++, st.nextToken());
            }
        }
    }

    public JSONObject getFilenameObj(){
        return filenameObj;
    }

    @Override
    public long getTotalCount() {
        // The row count is unknown while streaming, so this returns -1. DSExcelListReader then
        // reports its own total as -1 as well.
        return -1;
    }

    @Override
    public long getReadCount() {
        return readCount;
    }

    @Override
    public void verifyConfig(JSONObject configRoot) {

    }

    @Override
    public boolean isDBTask() {
        return false;
    }

    @Override
    public void close() {
        try {
            // Errors while closing are swallowed.
            workbook.close();
        } catch (Exception e) {

        }
    }

    @Override
    public Object getConnection() {
        return null;
    }
}
