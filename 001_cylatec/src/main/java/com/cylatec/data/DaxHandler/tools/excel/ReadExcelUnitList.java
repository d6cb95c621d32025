/*
 * Reads a unit-rules workbook into one JSON object with up to three entries, each built from an
 * optional sheet: unit mapping, unit correction and unit conversion. Every sheet's row 0 is a
 * header and is skipped. Mapping uses column 0 as key and column 1 as value. Correction nests
 * column 1 to column 2 under the column 0 name. Conversion nests target to ratio under the source
 * unit. getData overrides the parent to return a JSONObject and closes the workbook before
 * returning.
 */
package com.cylatec.data.DaxHandler.tools.excel;

import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaxHandler.tools.HQTools;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * @Description 读取excel单位方案
 */
public class ReadExcelUnitList extends ReadExcelList {

    public ReadExcelUnitList(String path) {
        super(path);
    }

    /**
     * 获取字典数据
     */
    @Override
    public JSONObject getData() {
        JSONObject json = new JSONObject();
        Workbook wbs = ExcelTools.loadExcelFile(mExcelPath);
        if (wbs == null) {
            // A missing file or non-Excel path gives an empty object, never null.
            return json;
        }
        
        
        // 加载单位映射表
        Sheet sheet = wbs.getSheet("单位映射");
        if (sheet != null) {
            Object object = excelKVJson(sheet);
            if (object != null) {
                json.put("单位映射", object);
            }
        }

        // 加载单位纠正表
        sheet = wbs.getSheet("单位纠正");
        if (sheet != null) {
            Object object = excelJiuZhengJson(sheet);
            if (object != null) {
                json.put("单位纠正", object);
            }
        }

        // 加载单位换算表
        sheet = wbs.getSheet("单位换算");
        if (sheet != null) {
            Object object = excelConvertJson(sheet);
            if (object != null) {
                json.put("单位换算", object);
            }
        }

        ExcelTools.closeWorkbook(wbs);
        return json;
    }

    /**
     * Target is column 0, source is column 1, ratio is column 2. Source and target must be text
     * cells.
     */
    private Object excelConvertJson(Sheet sheet) {
        JSONObject object = new JSONObject();

        int rowCount = sheet.getLastRowNum() + 1;
        for (int i = 1; i < rowCount; i++) {
            Row row = sheet.getRow(i);
            if (row == null || row.getCell(0) == null) {
                continue;
            }

            // 读取target
            Cell targetCell = row.getCell(0);
            String target = null;
            if (targetCell != null) {
            	target = targetCell.getStringCellValue().trim();
                if (target == null) {
                    continue;
                }
            } else
                continue;

            // 读取 src
            Cell srcCell = row.getCell(1);
            String src = null;
            if (srcCell != null) {
                src = srcCell.getStringCellValue().trim();

                if (src == null) {
                    continue;
                }
            } else
                continue;

            // 读取 ratio
            Cell ratioCell = row.getCell(2);
            Double ratio = null;
            if (ratioCell != null) {
            	
            	// A ratio is taken from a numeric cell or from text that parses as a number.
            	// Otherwise the row is skipped.
            	if(ratioCell.getCellType() == Cell.CELL_TYPE_NUMERIC) {
            		ratio = ratioCell.getNumericCellValue();
            	} else {
            		String rio = ratioCell.getStringCellValue().trim();
                    if (HQTools.isEmpty(rio)) {
                        continue;
                    }
                    if (isNumber(rio)) {
                        ratio = Double.valueOf(rio);
                    } else {
                        continue;
                    }
            	}
                
                // A zero ratio is skipped, so every stored ratio is nonzero.
                if (ratio == null || ratio == 0) {
                    continue;
                }
            } else
                continue;

            // 构造数据
            JSONObject json = object.getJSONObject(src);
            if (json == null) {
                json = new JSONObject();
                object.put(src, json);
            }
            json.put(target, ratio);
        }

        return object;
    }

    private JSONObject excelJiuZhengJson(Sheet sheet) {
        JSONObject object = new JSONObject();

        int rowCount = sheet.getLastRowNum() + 1;
        for (int i = 1; i < rowCount; i++) {
            Row row = sheet.getRow(i);
            if (row == null) {
                continue;
            }
            JSONObject json = null;

            // 单位key
            Cell nameCell = row.getCell(0);
            if (nameCell != null) {
                String name = nameCell.getStringCellValue().trim();
                if (HQTools.isEmpty(name)) {
                    continue;
                }
                // The name's object is created before the key and value are checked, so a name
                // whose rows all lack a value still appears with an empty object.
                json = object.getJSONObject(name);
                if (json == null) {
                    json = new JSONObject();
                    object.put(name, json);
                }
            } else
                continue;

            String key = null;
            Cell keyCell = row.getCell(1);
            if (keyCell != null) {
                key = keyCell.getStringCellValue().trim();
                if (HQTools.isEmpty(key)) {
                    continue;
                }
            }

            // 读取value
            Cell wordCell = row.getCell(2);
            if (wordCell == null) {
                continue;
            }
            // A blank value adds nothing. For the same name and key, the later row overwrites the
            // earlier one.
            String word = wordCell.getStringCellValue().trim();
            if (!HQTools.isEmpty(word)) {
                json.put(key, word);
            }
        }

        return object;
    }

    /**
     * 加载模板工作表(KV结构)
     */
    @Override
    protected JSONObject excelKVJson(Sheet sheet) {
        // Same key and value reading as the parent: text or whole-number numeric key in column 0,
        // text value in column 1, last duplicate wins.
        JSONObject object = new JSONObject();

        int rowCount = sheet.getLastRowNum() + 1;
        for (int i = 1; i < rowCount; i++) {
            Row row = sheet.getRow(i);
            if (row == null) {
                continue;
            }

            // 读取key
            String key = null;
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
                object.put(key, word);
            }
        }

        return object;
    }

    public static void main(String[] args) {
        String path = "/Users/demo/Downloads/clean/ALA规则.xlsx";
        ReadExcelUnitList tool = new ReadExcelUnitList(path);
        System.out.println(tool.getData());
    }

    /**
     * Accepts any text that Double.valueOf parses, including forms such as "1e3" or " 2 ".
     */
    private boolean isNumber(String value) {
        try {
            Double.valueOf(value);
        } catch (Exception e) {
            return false;
        }
        return true;
    }
}
