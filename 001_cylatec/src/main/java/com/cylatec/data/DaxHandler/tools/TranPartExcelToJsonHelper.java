/*
 * Loads one Excel workbook from a path, reads its first three sheets into a JSON object under
 * "part", "option" and "organ", and writes that object as UTF-8 text to a second path. start
 * drives the sequence: load, convert, close the workbook, log, then save2Json. save2Json reads the
 * result from mJson, so it only has data after a conversion has run. The first sheet is split into
 * per-level maps of name to code, while the other two become flat maps. In both layouts a trailing
 * alias column can add more names for the same code.
 */
package com.cylatec.data.DaxHandler.tools;

import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.utils.FileHelper;
import com.cylatec.data.DaX.utils.Log;

import java.io.File;
import java.io.IOException;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * @ClassName TranPartExcelToJsonHelper
 * @Description excel 到 json的转换辅助类
 */
public class TranPartExcelToJsonHelper {

    private String mExcelPath;
    private String mJsonPath;

    /**
     * Holds the result of the last conversion; start sets it and save2Json reads it, and it stays
     * null until start has converted a workbook.
     */
    private JSONObject mJson;

    public TranPartExcelToJsonHelper(String ePath, String jPath) {
        mExcelPath = ePath;
        mJsonPath = jPath;
    }


    public void start() {
        Log.i("开始转换...");

        Workbook wbs = loadExcelFile();
        // A load failure ends the run here, before any conversion or save.
        if(wbs == null) {
            return;
        }
        mJson = excel2Json(wbs);
        // The workbook is closed once its data has been copied into mJson; a failure to close is
        // only printed.
        try {
            wbs.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.i(mJson.toString());

        save2Json();
        Log.i("end");
    }

    /**
     * 加载excel 文件
     */
    private Workbook loadExcelFile() {
        Log.i("开始加载excel文件...");
        File excelFile = new File(mExcelPath);
        // These checks only log. The create call below still runs for a missing or non-Excel path,
        // and any exception it throws is caught, so the method returns null.
        if(excelFile.exists() && !excelFile.isDirectory()) {
            if(!mExcelPath.endsWith(".xlsx") && !mExcelPath.endsWith(".xls")) {
                Log.i("文件 " + mExcelPath + " 不是excel文件!");
            }
        } else {
            Log.i("文件 " + mExcelPath + " 不存在!");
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

    /**
     * 将excel表格数据结构复制给json
     */
    private JSONObject excel2Json(Workbook wbs) {
        if(wbs == null) {
            return null;
        }

        // Sheets are taken by position 0 to 2, so the workbook needs at least three sheets; POI's
        // getSheetAt throws for an index past the end.
        int sheetCount = 3;
        JSONObject json = new JSONObject();
        for(int i = 0; i < sheetCount; i++) {
            Sheet sheet = wbs.getSheetAt(i);
            JSONObject obj = null;
            if(i == 0) {
                obj = readPartSheet(sheet);
            } else {
                obj = readSheet( sheet);
            }
            if(obj == null) {
                obj = new JSONObject();
            }

            // Index 0 maps to "part", 1 to "option" and 2 to "organ".
            String key = "part";
            if(i == 1) {
                key = "option";
            } else if (i == 2) {
                key = "organ";
            }
            json.put(key, obj);
        }

        return json;
    }

    /**
     * 将第一个sheet里面的部位名称按层次保存
     * @param sheet
     * @return
     */
    private JSONObject readPartSheet(Sheet sheet) {
        JSONObject json = new JSONObject();
        // The header width fixes the layout. getLastCellNum is one past the last cell, so with
        // header cells 0 to 4 it returns 5: column 4 is the alias column, level is 3, and maps
        // lev0 through lev3 are created. A data row holds its code in the first column and one
        // name in a middle column whose index selects the lev map.
        int startCloumn = sheet.getRow(0).getFirstCellNum();      // 有效的首行列号
        int endCloumn = sheet.getRow(0).getLastCellNum();         //  有效的最后列号
        int lastCloumn = endCloumn - 1;
        int level = endCloumn - 2;        // 总共有几个有效等级
        json.put("level", level);
        for(int i = 0; i <= level; i++) {
            json.put("lev" + i, new JSONObject());
        }
        int rowCount = sheet.getLastRowNum() + 1;     //  有效的最后行号
        for(int i = 1; i < rowCount; i++) { // 去掉表头
            Row row = sheet.getRow(i);
            if(row != null) {
                Cell cdCell = row.getCell(startCloumn);
                if(cdCell != null) {
                    String code = cdCell.getStringCellValue().trim();
                    // Scans the middle columns left to right and handles only the first non-empty
                    // one; the break below ends the scan, so later names on the same row are
                    // ignored. A name at column j goes into "lev" + j, which exists when the first
                    // column is 0, because j then runs up to level.
                    for(int j = startCloumn + 1; j < lastCloumn; j++) {
                        if(row.getCell(j) != null) {
                            String key = row.getCell(j).getStringCellValue().trim();
                            if(!"".equals(key)) {
                                JSONObject levelJson = json.getJSONObject("lev" + j);
                                levelJson.put(key, code);

                                // Aliases from the last column all go into lev0 with the row's
                                // code, and only when a middle name was found.
                                Cell endCell = row.getCell(endCloumn - 1);
                                if(endCell != null) {
                                    levelJson = json.getJSONObject("lev0");
                                    key = endCell.getStringCellValue().trim();
                                    // The separator is the ASCII comma if one is present,
                                    // otherwise the full-width one. A value such as "a,b，c"
                                    // therefore splits into "a" and "b，c", and the pieces are not
                                    // trimmed.
                                    if(key.indexOf(",") > -1 || key.indexOf("，") > -1) {
                                        String split = ",";
                                        if(key.indexOf(split) < 0) {
                                            split = "，";
                                        }

                                        String[] keys = key.split(split);
                                        for(int k = 0; k < keys.length; k++) {
                                            levelJson.put(keys[k], code);
                                        }
                                    }
                                    else {
                                        levelJson.put(key, code);
                                    }

                                }
                                break;
                            }
                        }
                    }
                }
            }
        }

        return json;
    }

    /**
     * 将excel文件里面的一个sheet的部位保存
     * @param sheet
     * @return
     */
    private JSONObject readSheet( Sheet sheet) {
        return readRow(sheet);
    }

    /**
     * 将excel文件里面的一个sheet的数据按单词保存
     * @param sheet
     * @return
     */
    private JSONObject readRow(Sheet sheet) {
        // Uses the same scan as readPartSheet, but names and aliases share one flat map, so a
        // later row with the same name overwrites the earlier code.
        JSONObject json = new JSONObject();
        int startCloumn = sheet.getRow(0).getFirstCellNum();      // 有效的首行列号
        int endCloumn = sheet.getRow(0).getLastCellNum();         //  有效的最后列号
        int lastCloumn = endCloumn - 1;
        int rowCount = sheet.getLastRowNum() + 1;     //  有效的最后行号
        for(int i = 1; i < rowCount; i++) { // 去掉表头
            Row row = sheet.getRow(i);
            if(row != null) {
                Cell cdCell = row.getCell(startCloumn);
                if(cdCell != null) {
                    String code = cdCell.getStringCellValue().trim();
                    for(int j = startCloumn + 1; j < lastCloumn; j++) {
                        if(row.getCell(j) != null) {
                            String key = row.getCell(j).getStringCellValue().trim();
                            if(!"".equals(key)) {
                                json.put(key, code);

                                Cell endCell = row.getCell(endCloumn - 1);
                                if(endCell != null) {
                                    key = endCell.getStringCellValue().trim();
                                    if(key.indexOf(",") > -1 || key.indexOf("，") > -1) {
                                        String split = ",";
                                        if(key.indexOf(split) < 0) {
                                            split = "，";
                                        }

                                        String[] keys = key.split(split);
                                        for(int k = 0; k < keys.length; k++) {
                                            json.put(keys[k], code);
                                        }
                                    }
                                    else {
                                        json.put(key, code);
                                    }

                                }
                                break;
                            }
                        }
                    }
                }
            }
        }

        return json;
    }

    /**
     * 保存json数据到文件
     */
    private void save2Json() {
        // If either value is missing, the save only logs and writes nothing.
        if(mJson == null) {
            Log.i("没有需要保存的数据...");
            return;
        }
        if(mJsonPath == null) {
            Log.i("保存文件地址不能为空...");
            return;
        }

        FileHelper.WriteStrng2File(mJson.toString(), mJsonPath, "utf-8");
    }

    // ------------------------------- main ---------------------

    public static void main(String args[]) {
        // Runs one conversion with fixed input and output paths.
        String ePath = "/Users/demo/Downloads/部位编码表_诊断学.xlsx";
        String jPath = "/Users/demo/Downloads/bw.json";
        TranPartExcelToJsonHelper tran = new TranPartExcelToJsonHelper(ePath, jPath);
        tran.start();
    }
}
