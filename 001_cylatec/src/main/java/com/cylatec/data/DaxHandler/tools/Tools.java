/*
 * Static helpers for reading spreadsheets and classpath JSON, plus text normalizing. loadExcelFile
 * opens a whole workbook and signals problems with null. loadExcelFileToArray instead streams the
 * first sheet into a JSONArray of row objects keyed by header titles, and throws on problems. Both
 * paths turn cells into values through getCellValue. The remaining methods stand alone: a Chinese
 * numeral parser and a punctuation converter.
 */
package com.cylatec.data.DaxHandler.tools;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.monitorjbl.xlsx.StreamingReader;
import com.cylatec.data.DaX.utils.FileHelper;
import com.cylatec.data.DaX.utils.Log;
import com.cylatec.data.DaxHandler.check.CheckData;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

public class Tools {

    /**
     * Logs and returns null for a missing path, a directory, a name not ending in .xls or .xlsx,
     * or a file WorkbookFactory cannot open. The caller owns the returned workbook and must close
     * it.
     */
    public static Workbook loadExcelFile(String excelPath) {
        Log.i("开始加载excel文件...");

        File excelFile = new File(excelPath);
        if (!excelFile.exists() || excelFile.isDirectory()) {
            Log.i("文件 "+ excelPath +" 不存在!");
            return null;
        }
        if(!excelPath.endsWith(".xlsx") && !excelPath.endsWith(".xls")){
            Log.i("文件 "+ excelPath +" 不是excel文件!");
            return null;
        }
        Workbook wbs = null;
        try {
            wbs = WorkbookFactory.create(excelFile);
        } catch (Exception e) {
            Log.w("加载excel文件出错！！！");
            e.printStackTrace();
        }
        return wbs;
    }

    public static JSONArray loadExcelFileToArray(String path) throws Exception {
        if (!path.endsWith(".xls") && !path.endsWith(".xlsx")){
            throw new Exception("文件:" + path + " 不是Excel类型的文件");
        }
        File file = new File(path);
        if (!file.exists()){
            throw new Exception("文件:" + path + " 不存在");
        }

        Workbook workbook = null;
        try {
            workbook = StreamingReader.builder()
                    .rowCacheSize(1500)
                    .open(file);
        }catch (Exception e) {
            throw new Exception("读取excel错误:" + path);
        }
        Sheet sheet = workbook.getSheetAt(0);
        int firstTitleNum = 0;
        int lastTitleNum = 0;
        ArrayList<String> titles = new ArrayList<String>();

        Iterator<Row> rowIterator = sheet.iterator();
        if (rowIterator.hasNext()){
            Row headRow = rowIterator.next();
            // In POI's Row contract getLastCellNum is one past the last cell index. So the loop
            // below reaches a null cell and trims lastTitleNum there at the latest.
            lastTitleNum = headRow.getLastCellNum();
            firstTitleNum = headRow.getFirstCellNum();
            for (int i = firstTitleNum; i <= lastTitleNum ; i++) {
                Cell cell = headRow.getCell(i);
                // 空列(没有或空白的标题)结束所有行
                if (cell == null || HQTools.isEmpty(getCellValue(cell).toString())){
                    lastTitleNum = i - 1;
                    break;
                }
                titles.add(getCellValue(cell).toString());
            }
        }
        if (titles.size() == 0){
            throw new Exception("文件:" + path + " 内容为空");
        }
        JSONArray array = new JSONArray();
        while (rowIterator.hasNext()){
            JSONObject json = new JSONObject();
            Row row = rowIterator.next();
            for (int i = firstTitleNum; i <= lastTitleNum ; i++) {
                Cell cell = row.getCell(i);
                Object value = getCellValue(cell);
                // Every row gets each column in the header range, and missing cells are stored as
                // "". Titles are picked by offset from firstTitleNum. A repeated title keeps the
                // later column's value.
                json.put(titles.get(i - firstTitleNum),value);
            }
            array.add(json);
        }
        workbook.close();
        return array;
    }

    /**
     * Returns "" for a null cell and a formatted date string for date-formatted numbers. Other
     * numbers come back as a Double, strings and booleans as themselves. Any other type yields the
     * cell's string value, or "" if reading it throws.
     */
    public static Object getCellValue(Cell cell){
        if (cell == null)
            return "";
        int type = cell.getCellType();

        switch(type){
            case Cell.CELL_TYPE_NUMERIC:{
                if (HSSFDateUtil.isCellDateFormatted(cell)){
                    // 日期单元格统一格式化为 yyyy-MM-dd HH:mm:ss
                    SimpleDateFormat dateformat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date dt=HSSFDateUtil.getJavaDate(cell.getNumericCellValue());
                    return dateformat.format(dt);
                }else{
                    return cell.getNumericCellValue();
                }
            }
            case Cell.CELL_TYPE_STRING:{
                return cell.getStringCellValue();
            }
            case Cell.CELL_TYPE_BOOLEAN:{
                return cell.getBooleanCellValue();
            }
            default:{
                try{
                    return cell.getStringCellValue();
                }catch (Exception e){
                    return "";
                }
            }
        }
    }

    public static JSONObject getJsonObject(String path){
        // The path is resolved on the classpath relative to CheckData, so a leading slash starts
        // from the root. A null parse result becomes an empty object, so callers need no null
        // check.
        InputStream is = CheckData.class.getResourceAsStream(path);
        String str = FileHelper.readFile(is);
        JSONObject object = JSONObject.parseObject(str);
        if (object == null)
            object = new JSONObject();
        return object;
    }

    public static JSONArray getJsonArray(String path){
        // Same lookup as getJsonObject, with an empty array as the fallback.
        InputStream is = CheckData.class.getResourceAsStream(path);
        String str = FileHelper.readFile(is);
        JSONArray array = JSONArray.parseArray(str);
        if (array == null)
            array = new JSONArray();
        return array;
    }

    /**
     * 将中文数字转换为阿拉伯数字
     *
     * @param chineseNumber
     * @return
     */
    public static int chineseNumber2Int(String chineseNumber) {
        // Example "三百二十": 三 sets temp to 3, and 百 makes it 300 and counts a unit. 二 then flushes
        // 300 into result and sets temp to 2. 十 makes it 20, and the last character adds it,
        // giving 320. Characters in neither table, such as 零, are skipped, so "一百零五" gives 105. An
        // empty string gives 0.
        int result = 0;
        int temp = 1; //存放一个单位的数字如：十万
        int count = 0; //判断是否有chArr
        char[] cnArr = new char[]{'一', '二', '三', '四', '五', '六', '七', '八', '九'};
        char[] chArr = new char[]{'十', '百', '千', '万', '亿'};
        for (int i = 0; i < chineseNumber.length(); i++) {
            boolean b = true;//判断是否是chArr
            char c = chineseNumber.charAt(i);
            for (int j = 0; j < cnArr.length; j++) {//非单位，即数字
                if (c == cnArr[j]) {
                    if (0 != count) {//添加下一个单位之前，先把上一个单位值添加到结果中
                        result += temp;
                        temp = 1;
                        count = 0;
                    }
                    // 下标+1，就是对应的值
                    temp = j + 1;
                    b = false;
                    break;
                }
            }
            if (b) { //单位{'十','百','千','万','亿'}
                for (int j = 0; j < chArr.length; j++) {
                    if (c == chArr[j]) {
                        switch (j) {
                            case 0:
                                temp *= 10;
                                break;
                            case 1:
                                temp *= 100;
                                break;
                            case 2:
                                temp *= 1000;
                                break;
                            case 3: // 万乘上前面亿以下的各位
                                // Example "十二万": 十 gives temp 10. 二 flushes that, so result is 10
                                // and temp is 2. 万 then gives (10 + 2) * 10000 = 120000 and
                                // subtracts the 10 from result.
                                temp = (result % 100000000 + temp) * 10000;
                                result -= result % 100000000;
                                break;
                            case 4: // 亿乘上前面所有位
                                temp = (result + temp) * 100000000;
                                result = 0;
                                break;
                            default:
                                break;
                        }
                        count++;
                    }
                }
            }
            // The pending group is added only once the final character is reached, whether that
            // character is a digit or a unit.
            if (i == chineseNumber.length() - 1) {//遍历到最后一个字符
                result += temp;
            }
        }
        return result;
    }

    // 将英文字符与符号转换为中文字符与符号
    private final static char[] ZH_CHARS = new char[] { '，', '；', '（', '）', '：', '+', '-', '/', '>', '<' };
    /**
     * Both arrays are matched by index and must stay the same length. The first five ASCII marks
     * become full-width ones, while the last five full-width or dash forms become ASCII +, -, /, >
     * and <.
     */
    private final static char[] EN_CHARS = new char[] { ',', ';', '(', ')', ':', '＋', '—', '／', '＞', '＜' };
    public static String allPuncToChinese(String text) {
        char[] chars = text.toCharArray();
        // 逗号，分号，括号，冒号，加号，减号，除号，大于号，小于号
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            for (int j = 0; j < EN_CHARS.length; j++) {
                if (c == EN_CHARS[j]) {
                    chars[i] = ZH_CHARS[j];
                    break;
                }
            }
        }

        // 这样处理双引号和单引号是不够的，后续再完善
        boolean leftQuote = true;
        // Straight quotes alternate between opening and closing curly forms, tracked separately
        // for double and single quotes, and both reset to opening at each "。". For example, 说"好"。
        // becomes 说“好”。. The break on a quote stops the inner loop, so each character changes at
        // most once.
        boolean leftSingleQuote = true;
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            for (int j = 0; j < EN_CHARS.length; j++) {
                if (c == '"') {
                    chars[i] = leftQuote ? '“' : '”';
                    leftQuote = !leftQuote;
                    break;
                }
                else if (c == '\'') {
                    chars[i] = leftSingleQuote ? '‘' : '’';
                    leftSingleQuote = !leftSingleQuote;
                    break;
                }

                if (c == '。') {
                    leftQuote = true;
                    leftSingleQuote = true;
                }
            }
        }
        return new String(chars);
    }
}
