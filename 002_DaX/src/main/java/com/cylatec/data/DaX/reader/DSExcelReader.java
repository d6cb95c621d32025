/*
 * Loads a whole workbook into memory and turns each data row of one sheet into a JSON object keyed
 * by the header row's titles. The config constructor opens the file, picks the sheet named by
 * "sheet" or else the first sheet, and reads the titles. The second constructor reuses another
 * reader's workbook for a sheet chosen by index. Rows come out one per nextDocument call, with
 * null rows skipped and counted. getAllDocument and getGroupDocument instead build and cache a
 * separate in-memory copy of all rows.
 */
package com.cylatec.data.DaX.reader;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.jsonlizer.CollectionJsonlizer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.StringTokenizer;

import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

public class DSExcelReader extends AbsDSReader {
    private ArrayList<String> titles = new ArrayList<String>();
    /**
     * Next row index to examine; it starts at 1 because row 0 holds the titles.
     */
    private int needReadRowIndex = 1;
    private Sheet firstSheet;
    private int rowCount;
    /**
     * Counts the null rows skipped so far. Both count methods subtract it, so it grows only as
     * reading advances.
     */
    private int emptyRowCount = 0;
    private int lastTitleNum;
    private int firstTitleNum;
    private Workbook wbs;

    /**
     * Lazy cache: "def" holds every row object, and each other key holds a group map.
     */
    private JSONObject mAllDocument;

    private boolean filename2obj = false;
    private JSONObject filenameObj = new JSONObject();
    private final static SimpleDateFormat dateformat = new SimpleDateFormat
        ("yyyy-MM-dd HH:mm:ss");

    public DSExcelReader(JSONObject config) throws Exception
    {
        super(config);

        //读取配置文件
        loadExcel(config);
    }

    /**
     * Shares the same Workbook object with the given reader, so closing either reader closes it
     * for both. Here every non-string title cell throws, column 0 included, and filenameObj stays
     * empty.
     */
    public DSExcelReader(DSExcelReader reader, int sheetIndex) throws Exception {
        super(new JSONObject());
        this.wbs = reader.wbs;
        firstSheet = wbs.getSheetAt(sheetIndex);
        //excel文档最大行数
        rowCount = firstSheet.getLastRowNum() + 1;

        Row rowTitles = firstSheet.getRow(0);
        // getLastCellNum is one past the last cell index, so the loop ends on a null cell and
        // trims lastTitleNum. For example, titles in columns 0 to 2 give 3, and at i = 3 it is set
        // back to 2.
        lastTitleNum = rowTitles.getLastCellNum();
        firstTitleNum = rowTitles.getFirstCellNum();
        for(int i=firstTitleNum;i<=lastTitleNum;i++)
        {
            if(rowTitles.getCell(i)!=null)
            {
                if (rowTitles.getCell(i).getCellType() == Cell.CELL_TYPE_STRING)
                {
                    String title = rowTitles.getCell(i).getStringCellValue();
                    titles.add(title.trim());
                } else
                {
                    throw new RuntimeException("Unsupported cell type, 第一行表头只允许字符串!");
                }
            }else{
                lastTitleNum = i - 1;
                break;
            }
        }
    }

    public Sheet getFirstSheet(){
        return firstSheet;
    }

    /**
     * Builds the name parts that are attached to documents when filename2obj is set.
     * "/data/a-b.xlsx" gives full_ws_filename as the whole path, full_wos_filename "/data/a-b",
     * ws_filename "a-b.xlsx", wos_filename "a-b" and filename {"0":"a","1":"b"}. Splitting uses
     * both the ASCII hyphen and the full-width hyphen. Only '/' is treated as a separator, and a
     * base name without a dot gets no wos_filename.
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

    private void loadExcel(JSONObject config) throws Exception{
        //获取文件名
        String filename = config.getString("filename");
        filename2obj = config.getBooleanValue("filename2obj");
        createFilenameObj(filename);

        File excelFile = new File(filename);

        wbs = WorkbookFactory.create(excelFile);

        String sheetName = config.getString("sheet");
        if(sheetName == null) firstSheet = wbs.getSheetAt(0);
        else firstSheet = wbs.getSheet(sheetName);

        //excel文档最大行数
        rowCount = firstSheet.getLastRowNum() + 1;

        Row rowTitles = firstSheet.getRow(0);
        // A sheet without row 0 gets rowCount 0 and no titles, so realDoNextDocument returns null
        // at once and getTotalCount returns -1.
        if(rowTitles == null){
            rowCount = 0;
            return;
        }
        lastTitleNum = rowTitles.getLastCellNum();
        firstTitleNum = rowTitles.getFirstCellNum();
        for(int i=firstTitleNum;i<=lastTitleNum;i++)
        {
            Cell cell = rowTitles.getCell(i);
            if(cell == null){
                // 当有一个表头为空时，认为后面的列都为空
                lastTitleNum = i-1;
                break;
            }
            if (cell.getCellType() == Cell.CELL_TYPE_STRING)
            {
                String title = cell.getStringCellValue();
                titles.add(title.trim());
            } else {
                // This compares the absolute column index, so only a header in column 0 may be a
                // non-string cell. A blank one is replaced by a fixed placeholder, and that title
                // is not trimmed.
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
        Row row = null;

        //找到不为空的行
        for(int r=needReadRowIndex;r<rowCount;r++)
        {
            row = firstSheet.getRow(r);
            needReadRowIndex ++;
            if(row != null) break;
            emptyRowCount ++;
        }
        if(row == null){
            return null;
        }
        Hashtable<String, Object> oneDoc = new Hashtable<String, Object>();
        int index = 0;
        for(int i=firstTitleNum;i<=lastTitleNum;i++)
        {
            Cell cell = row.getCell(i);
                     /* 过滤null */
            if (cell != null){
                Object cellValue = getCellValue(cell);
                // index equals i - firstTitleNum because titles start at the first header column.
                // An absent cell leaves its key out rather than storing null.
                oneDoc.put(titles.get(index), cellValue);
            }
            index ++;
        }
        // A row that exists but has no cells under any title is not counted in emptyRowCount; the
        // next row is tried recursively.
        if(oneDoc.size() == 0) return realDoNextDocument();
        JSONObject  res = CollectionJsonlizer.toJSONObject(oneDoc);
        if(filename2obj){
            res.put("filename", filenameObj);
        }
        return res;
    }
    @Override
    public JSONObject nextDocument() {
        // eMapReduce is inherited, and while it is set, documents come from it. Its ending null is
        // returned and the field is cleared, so sheet rows are read only from the following call
        // on.
        if(eMapReduce != null){
            JSONObject object =  eMapReduce.nextDocument();
            if(object == null)  eMapReduce = null;
            return object;
        }
        return realDoNextDocument();
    }

    @Override
    public long getTotalCount() {
        // Subtracts the header row and the null rows met so far. For example, a last row index of
        // 10 gives rowCount 11 and a total of 10, which drops to 8 after two null rows have been
        // skipped.
        return rowCount - 1 - emptyRowCount;
    }

    @Override
    public long getReadCount() {
        // After rows 1 to 3 were examined with one null among them, needReadRowIndex is 4 and this
        // returns 4 - 1 - 1 = 2.
        return needReadRowIndex - 1 - emptyRowCount;
    }

    @Override
    public void close() {
        // Errors while closing are swallowed.
        try {
            if (wbs != null){
                wbs.close();
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void verifyConfig(JSONObject configRoot) {

    }

    @Override
    public boolean isDBTask() {
        return false;
    }

    @Override
    public Object getConnection() {
        return null;
    }

    @Override
    public JSONArray getAllDocument() {
        // The cache is built only once. If getGroupDocument built it first, "def" already holds
        // every row.
        if(mAllDocument==null){
            initAllDocument(null);
        }
        JSONArray datas = mAllDocument.getJSONArray("def");
        if(datas==null){
            datas = new JSONArray();
        }
        return datas;
    }

    public JSONObject getGroupDocument(String group) {
        // Only a call that finds no cache groups rows during the scan itself. Any group requested
        // later is built from "def" by getGroup and cached.
        if(mAllDocument==null){
            initAllDocument(group);
        }
        // This is checked after the cache is built, so a null group still fills the row cache.
        if(group==null){
            return new JSONObject();
        }
        JSONObject data = mAllDocument.getJSONObject(group);
        if(data==null){
            data = getGroup(group);
        }
        return data;
    }

    /**
     * Groups the cached rows by the string value of the group column, leaving out rows where it is
     * missing or empty. The same row objects sit both in "def" and in the group arrays. An empty
     * cache returns an empty map without storing it.
     */
    private JSONObject getGroup(String group) {
        JSONObject data = new JSONObject();
        if(mAllDocument==null||mAllDocument.isEmpty()){
            return data;
        }
        mAllDocument.put(group, data);
        JSONArray all = mAllDocument.getJSONArray("def");
        for(int i=0;i<all.size();i++){
            JSONObject object = all.getJSONObject(i);
            String key = object.getString(group);
            if (key==null||"".equals(key)){
                continue;
            }
            JSONArray ary = data.getJSONArray(key);
            if(ary==null){
                ary = new JSONArray();
                data.put(key, ary);
            }
            ary.add(object);
        }
        return data;
    }

    /**
     * Scans rows 1 to rowCount - 1, skipping null rows, null cells and empty titles. Titles are
     * reread from row 0 without trimming. When key is set, each row is also appended to an array
     * under its String.valueOf key value, in the map stored under key.
     */
    private void initAllDocument(String key) {
        mAllDocument = new JSONObject();
        if(firstSheet==null){
            return;
        }
        Row rowTitle = firstSheet.getRow(0);
        ArrayList<String> headTitles = new ArrayList<String>();
        for(int i=firstTitleNum;i<=lastTitleNum;i++){
            Cell cell = rowTitle.getCell(i);
            if(cell == null){
                headTitles.add("");
            }
            headTitles.add(cell.getStringCellValue());
        }
        JSONObject objKey = null;
        if(key!=null){
            objKey = new JSONObject();
            mAllDocument.put(key, objKey);
        }
        JSONArray all = new JSONArray();
        mAllDocument.put("def", all);
        for(int i=1;i<rowCount;i++){
            Row row = firstSheet.getRow(i);
            if(row == null){
                continue;
            }
            JSONObject object = new JSONObject();
            JSONArray ary = null;
            for(int j=firstTitleNum;j<=lastTitleNum;j++){
                Cell cell = row.getCell(j);
                // headTitles从表头第一列开始存放
                String title = headTitles.get(j - firstTitleNum);
                if(cell == null||"".equals(title)){
                    continue;
                }
                Object value = getCellValue(cell);
                object.put(title, value);
                if(key!=null&&key.equals(title)){
                    //有分组key，并且该列是分组key，取出关联数组
                    String groupValue = String.valueOf(value);
                    ary = objKey.getJSONArray(groupValue);
                    if(ary==null){
                        ary = new JSONArray();
                        objKey.put(groupValue, ary);
                    }
                }
            }
            if(ary!=null){
                ary.add(object);
            }
            all.add(object);
        }
    }

    /**
     * Also used by DSExcelReader2. Strings and booleans are returned as they are. A date-formatted
     * number becomes "yyyy-MM-dd HH:mm:ss" text through the shared static formatter, and any other
     * number becomes a Double. Other cell types are read as strings, with "" returned if that read
     * throws.
     */
    public static Object getCellValue(Cell cell)
    {
        int type = cell.getCellType();
        switch (type) {
            case Cell.CELL_TYPE_STRING:
                return cell.getStringCellValue();
            case Cell.CELL_TYPE_BOOLEAN:
                return cell.getBooleanCellValue();
            case Cell.CELL_TYPE_NUMERIC:
                if (HSSFDateUtil.isCellDateFormatted(cell)) {
                    Date dt = HSSFDateUtil.getJavaDate(cell.getNumericCellValue());
                    return dateformat.format(dt);
                }
                return cell.getNumericCellValue();
            default:
                try {
                    return cell.getStringCellValue();
                } catch(Exception e){
                    return "";
                }
        }
    }

    public Workbook getWbs() {
        return wbs;
    }
}
