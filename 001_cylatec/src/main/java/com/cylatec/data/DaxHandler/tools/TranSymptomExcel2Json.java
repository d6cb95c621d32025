/*
 * Converts the symptom workbook's single named sheet into one flat JSON object keyed by the word
 * in column 3. Each row's code is built from columns 0 and 1 and checked, together with column 2,
 * through the inherited checkCode. The row is stored with its standard word only when checkCode
 * returns an object. getDBList then hands the whole object to the inherited setList as one
 * category.
 */
package com.cylatec.data.DaxHandler.tools;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * @ClassName TranSymptomExcel2Json
 * @Description 将症状数据eccel转换为json对象
 */
public class TranSymptomExcel2Json extends TranExcel2Json {

    @Override
    public JSONObject excel2Json(Workbook wbs) {
        if(wbs == null) {
            return null;
        }

        JSONObject json = new JSONObject();
        // Sheet index 0 travels with each row into checkCode; the named sheet must exist, since
        // readSheet reads it without a null check.
        readSheet(wbs.getSheet("功能+形态"), 0, json);

        return json;
    }

    /**
     * 将sheet里面的功能/形态中心词保存到json；
     * @param sheet
     * @param sheetIndex
     * @param json
     */
    private void readSheet(Sheet sheet, int sheetIndex, JSONObject json) {
        int rowCount = sheet.getLastRowNum() + 1;     //  有效的最后行号
        for (int i = 1; i < rowCount; i++) { // 去掉表头
            Row row = sheet.getRow(i);
            if(row != null) {
                // The two code columns are concatenated without a separator, and empty ones are
                // skipped. "A" and "01" give "A01", an empty first column with "01" gives "01",
                // and two empty columns give "".
                StringBuffer code = new StringBuffer();
                Cell cdCell = row.getCell(0);
                if(cdCell != null) {
                    String cd = cdCell.getStringCellValue().trim();
                    if(!"".equals(cd)) {
                        code.append(cd);
                    }
                }
                Cell cd2Cell = row.getCell(1);
                if(cd2Cell != null) {
                    String cd = cd2Cell.getStringCellValue().trim();
                    if(!"".equals(cd)) {
                        code.append(cd);
                    }
                }

                String htCode = "";
                Cell cd3Cell = row.getCell(2);
                if(cd3Cell != null) {
                    htCode = cd3Cell.getStringCellValue().trim();
                }

                Cell keyCell = row.getCell(3);
                if(keyCell != null) {
                    String key = keyCell.getStringCellValue().trim();
                    // i + 1 is the one-based spreadsheet row number for this zero-based index.
                    JSONObject obj = checkCode(json, key, code.toString(), htCode, sheetIndex, i + 1);
                    if(obj != null) {
                        String standardWord = "";
                        // The standard word comes from column 6; columns 4 and 5 are not read.
                        Cell bzCell = row.getCell(6);
                        if(bzCell != null) {
                            standardWord = bzCell.getStringCellValue().trim();
                        }
                        obj.put("症状描述标准词", standardWord);
                        json.put(key, obj);
                    }
                }
            }
        }
    }

    /**
     * 获上表格特殊处理
     * @param sheet
     */
    protected void readSpecialSheet(Sheet sheet, int sheetIndex, JSONObject json) {

        // Reads a narrower layout: code in column 0, key in column 1, no secondary code and no
        // standard word. A row's key is read only when its code cell exists.
        int rowCount = sheet.getLastRowNum() + 1;     //  有效的最后行号
        for(int i = 1; i < rowCount; i++) { // 去掉表头
            Row row = sheet.getRow(i);
            if(row != null) {
                Cell cdCell = row.getCell(0);
                if(cdCell != null) {
                    String code = cdCell.getStringCellValue().trim();
                    Cell keyCell = row.getCell(1);
                    if(keyCell != null) {
                        String key = keyCell.getStringCellValue().trim();
                        JSONObject obj = checkCode(json, key, code, "", sheetIndex, i + 1);
                        if(obj != null) {
                            json.put(key, obj);
                        }
                    }
                }
            }
        }
    }

    @Override
    public ArrayList<JSONObject> getDBList(JSONObject object) {
        ArrayList<JSONObject> list = new ArrayList<>();
        if(object == null || object.isEmpty()) {
            return list;
        }

        // The whole object is passed as it is, since this converter builds no nested "part" or
        // "option" maps.
        setList("功能形态词", "功能/形态中心词", object, list);

        return list;
    }

}
