/*
 * Reads dictionary-style word data from the first sheet of a workbook at a stored path and returns
 * it as JSON, skipping the header row. getData loads the workbook, turns the sheet into a flat
 * word array and closes the workbook. Two protected builders, excelKVArrayJson and excelKVJson,
 * produce grouped or key-to-value objects for subclasses; excelKVJson is overridden in
 * ReadExcelUnitList.
 */
package com.cylatec.data.DaxHandler.tools.excel;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.utils.FileHelper;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * @Description 读取excel表中一列词语 json数组
 */
public class ReadExcelList {

    /** excel的路径 */
    protected String mExcelPath;

    /** 构造函数 */
    public ReadExcelList(String path) {
        mExcelPath = path;
    }

    /**
     * 获取字典数据
     */
    public Object getData() {
        // Yields null when the path is missing, is a directory, or does not end in .xls or .xlsx.
        Workbook wbs = ExcelTools.loadExcelFile(mExcelPath);
        if (wbs == null) {
            return null;
        }

        Object object = excel2Json(wbs.getSheetAt(0));

        ExcelTools.closeWorkbook(wbs);
        return object;
    }

    /**
     * 加载模板工作表
     */
    private JSONArray excel2Json(Sheet sheet) {

        JSONArray array = new JSONArray();

        // The word column is the header row's first cell index, so row 0 must exist.
        int startCloumn = sheet.getRow(0).getFirstCellNum();

        // getLastRowNum is zero-based, so adding 1 gives a count. Starting at 1 skips the header,
        // and missing rows are skipped.
        int rowCount = sheet.getLastRowNum() + 1;
        for (int i = 1; i < rowCount; i++) {
            Row row = sheet.getRow(i);
            if (row == null) {
                continue;
            }
            Cell wordCell = row.getCell(startCloumn);
            if (wordCell == null) {
                continue;
            }
            // The word cell must hold text, because POI's getStringCellValue does not read numeric
            // cells.
            String word = wordCell.getStringCellValue().trim();
            // Values that are empty after trimming are dropped. Duplicates are kept.
            if (word != null && !"".equals(word)) {
                array.add(word);
            }
        }

        return array;
    }

    /**
     * 加载模板工作表(双重K-V结构)
     */
    protected JSONObject excelKVArrayJson(Sheet sheet) {
        JSONObject object = new JSONObject();

        int startCloumn = sheet.getRow(0).getFirstCellNum();

        int rowCount = sheet.getLastRowNum() + 1;
        for (int i = 1; i < rowCount; i++) {
            Row row = sheet.getRow(i);
            if (row == null) {
                continue;
            }

            JSONArray array = null;

            // The group key sits one column right of the word. Its text is split on '-', and the
            // second piece is used; for example, "a-症状" gives "症状".
            Cell keyCell = row.getCell(startCloumn + 1);
            if (keyCell != null) {
                String word = keyCell.getStringCellValue().trim();
                if (!word.isEmpty()) {

                    String key = word.split("-")[1];
                    System.out.println(key);
                    // Rows with the same key append to one shared array, so groups keep row order.
                    array = object.getJSONArray(key);
                    if (array == null) {
                        array = new JSONArray();
                        object.put(key, array);
                    }
                }
            }

            Cell wordCell = row.getCell(startCloumn);
            // The array is reset on every row, so a word whose row has no or blank key cell is
            // dropped rather than added to the previous group.
            if (wordCell == null || array == null) {
                continue;
            }
            String word = wordCell.getStringCellValue().trim();
            if (word != null) {
                array.add(word);
            }
        }

        return object;
    }

    /**
     * 加载模板工作表(KV结构)
     */
    protected JSONObject excelKVJson(Sheet sheet) {
        JSONObject object = new JSONObject();

        int rowCount = sheet.getLastRowNum() + 1;
        for (int i = 1; i < rowCount; i++) {
            Row row = sheet.getRow(i);
            if (row == null) {
                continue;
            }
            
            // 读取key
            String key = null;
            // Text keys are trimmed. Numeric keys drop a trailing ".0", so 12.0 becomes "12" while
            // 12.5 stays "12.5".
            Cell keyCell = row.getCell(0);
            if (keyCell != null) {
            	if(keyCell.getCellType() == Cell.CELL_TYPE_STRING) {
            		key = keyCell.getStringCellValue().trim();
            	} else if (keyCell.getCellType() == Cell.CELL_TYPE_NUMERIC) {
            		key = keyCell.getNumericCellValue()+"";
            		if(key.endsWith(".0")) {
            			key = key.substring(0,key.length()-2);
            		}
            	}
                // A key cell of any other type, such as boolean or formula, skips the row.
                if (key == null) {
                    continue;
                }
            }
            
            // 读取value
            Cell wordCell = row.getCell(1);
            if (wordCell == null) {
                continue;
            }
            String word = wordCell.getStringCellValue().trim();
            if (word != null) {
                // A repeated key overwrites the earlier value, so the last row wins.
                object.put(key, word);
            }
        }

        return object;
    }

    /**
     * Reads a word list and writes it to a JSON file under "information", with "type" set to
     * "sentences".
     */
    public static void main(String[] args) {
         String pathm = "/Users/demo/Desktop/@1=-化验项.xlsx";
         ReadExcelList toolm = new ReadExcelList(pathm);
         Object datam = toolm.getData();
         JSONObject jsonm = new JSONObject();
         jsonm.put("type", "sentences");
         jsonm.put("information", datam);
         FileHelper.WriteStrng2File(jsonm.toJSONString(), "/Users/demo/Desktop/化验短句.json");
        
        System.out.println("完成");
    }
}
