/*
 * Turns a body-part coding workbook into one JSON object holding two maps, "part" and "option",
 * each filled from its own named sheet and keyed by the word in the third column. For every data
 * row, the key and two code columns go to the inherited checkCode. Only when checkCode returns an
 * object is a standard-word column added and the entry stored, so checkCode decides which rows
 * survive. getDBList later flattens both maps into a list of records through the inherited
 * setList, so it expects the shape that excel2Json builds.
 */
package com.cylatec.data.DaxHandler.tools;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * @ClassName TranPartExcel2Json
 * @Description 将部位数据eccel转换为json对象
 */
public class TranPartExcel2Json extends TranExcel2Json {

    @Override
    public JSONObject excel2Json(Workbook wbs) {
        if(wbs == null) {
            return null;
        }

        // Both sheets are fetched by exact name and read without a null check, so the workbook
        // must contain both of them.
        JSONObject json = new JSONObject();
        JSONObject part = readPartSheet(wbs.getSheet("部位中心词编码"));
        JSONObject option = readOptionSheet(wbs.getSheet("部位定位词编码"));
        json.put("part", part);
        json.put("option", option);

        return json;
    }

    /**
     * 1. 将部位中心词编码sheet里面的部位中心词保存到part；
     * @param sheet
     * @return
     */
    private JSONObject readPartSheet(Sheet sheet) {
        JSONObject json = new JSONObject();
        // Only the code column follows the header's first cell; the other columns read below are
        // fixed at indexes 1, 2 and 4.
        int startCloumn = sheet.getRow(0).getFirstCellNum();      // 有效的首行列号
        int rowCount = sheet.getLastRowNum() + 1;     //  有效的最后行号
        for (int i = 1; i < rowCount; i++) { // 去掉表头
            Row row = sheet.getRow(i);
            if(row != null) {
                // Missing cells default to empty strings, so checkCode never receives a null code.
                String code = "";
                Cell cdCell = row.getCell(startCloumn);
                if(cdCell != null) {
                    code = cdCell.getStringCellValue().trim();
                }
                String htCode = "";
                Cell cd2Cell = row.getCell(1);
                if(cd2Cell != null) {
                    htCode = cd2Cell.getStringCellValue().trim();
                }
                Cell keyCell = row.getCell(2);
                if(keyCell != null) {
                    String keySrc = keyCell.getStringCellValue().trim();
                    // The trim runs before these removals, so a gap left between the word and a
                    // removed part stays in the key. For example, "A,NOS" becomes "A", while "A,
                    // NOS" becomes "A ". Both ASCII and full-width commas are stripped.
                    String key = keySrc.replace("NOS", "");
                    key = key.replace(",", "");
                    key = key.replace("，", "");
                    // i + 1 turns POI's zero-based row index into the one-based row number seen in
                    // the spreadsheet; 0 is passed as the sheet index.
                    JSONObject obj = checkCode(json, key, code, htCode, 0, i + 1);
                    if(obj != null) {
                        String standardWord = "";
                        Cell bzCell = row.getCell(4);
                        if(bzCell != null) {
                            standardWord = bzCell.getStringCellValue().trim();
                        }
                        obj.put("部位描述标准词", standardWord);
                        // A later row with the same key replaces the earlier entry.
                        json.put(key, obj);
                    }
                }
            }
        }

        return json;
    }

    /**
     * 获上表格特殊处理
     * @param part
     * @param sheet
     */
    protected void readSpecialPartSheet(JSONObject part, Sheet sheet) {
        int rowCount = sheet.getLastRowNum() + 1;     //  有效的最后行号
        for(int i = 1; i < rowCount; i++) { // 去掉表头
            Row row = sheet.getRow(i);
            if(row != null) {
                Cell keyCell = row.getCell(2);
                if(keyCell != null) {
                    String key = keyCell.getStringCellValue().trim();
                    // Builds a plain key-to-code map in the caller's object instead of checked
                    // entries. Column 2 is the key, and the non-empty trimmed values of columns 0
                    // and 1 are joined with "-". For example, "A1" and "B2" give "A1-B2", and an
                    // empty column 0 with "B2" gives just "B2".
                    StringBuffer code = new StringBuffer();
                    Cell cdCell = row.getCell(0);
                    if(cdCell != null) {
                        String cd = cdCell.getStringCellValue().trim();
                        if(!"".equals(cd)) {
                            if(!"".equals(code.toString())) {
                                code.append("-");
                            }
                            code.append(cd);
                        }
                    }
                    Cell cd2Cell = row.getCell(1);
                    if(cd2Cell != null) {
                        String cd = cd2Cell.getStringCellValue().trim();
                        if(!"".equals(cd)) {
                            if(!"".equals(code.toString())) {
                                code.append("-");
                            }
                            code.append(cd);
                        }
                    }

                    part.put(key, code);
                }
            }
        }
    }

    /**
     * 2. 将部位定位词编码sheet里面的部位定位词保存到option；
     * @param sheet
     * @return
     */
    private JSONObject readOptionSheet(Sheet sheet) {
        // Follows the same row pattern as the part sheet, but the code is always column 0, nothing
        // is stripped from the key, and the standard word comes from column 5 instead of 4.
        JSONObject option = new JSONObject();
        int rowCount = sheet.getLastRowNum() + 1;     //  有效的最后行号
        for(int i = 1; i < rowCount; i++) { // 去掉表头
            Row row = sheet.getRow(i);
            if(row != null) {
                Cell keyCell = row.getCell(2);
                if(keyCell != null) {
                    String key = keyCell.getStringCellValue().trim();
                    String code = "";
                    Cell cdCell = row.getCell(0);
                    if(cdCell != null) {
                        code = cdCell.getStringCellValue().trim();
                    }
                    String htCode = "";
                    Cell cd2Cell = row.getCell(1);
                    if(cd2Cell != null) {
                        htCode = cd2Cell.getStringCellValue().trim();
                    }
                    JSONObject obj = checkCode(option, key, code, htCode, 0, i + 1);
                    if(obj != null) {
                        String standardWord = "";
                        Cell bzCell = row.getCell(5);
                        if(bzCell != null) {
                            standardWord = bzCell.getStringCellValue().trim();
                        }
                        obj.put("部位定位标准词", standardWord);
                        option.put(key, obj);
                    }
                }
            }
        }

        return option;
    }

    @Override
    public ArrayList<JSONObject> getDBList(JSONObject object) {
        ArrayList<JSONObject> list = new ArrayList<>();
        // A null or empty object yields an empty list, not null.
        if(object == null || object.isEmpty()) {
            return list;
        }

        // Part records are appended before option records, so the list keeps that order.
        JSONObject part = object.getJSONObject("part");
        setList("中心词", "部位中心词", part, list);

        JSONObject option = object.getJSONObject("option");
        setList("定位词", "部位定位词", option, list);

        return list;
    }

}
