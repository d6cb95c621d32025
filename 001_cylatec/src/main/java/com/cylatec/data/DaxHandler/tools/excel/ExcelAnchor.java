/*
 * Collects the cell texts from the first sheet of a workbook and prints them as one JSON object
 * whose single key "出院记录" holds an array of those texts. main prints the working directory before
 * reading a relative path, so which file is read depends on where the process starts.
 */
package com.cylatec.data.DaxHandler.tools.excel;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * @Description excel锚点词提取工具
 */
public class ExcelAnchor {

	/**
	 * excel文件读取
	 */

	public void read(String path) {
		Workbook wb = ExcelTools.loadExcelFile(path);
		Sheet sheet = wb.getSheetAt(0);

		Iterator<Row> rows = sheet.rowIterator();
		// The first row is taken as the header: its first cell index sets the start column, and
		// none of its cells are collected.
		Row row = rows.next();
		int startCloumn = row.getFirstCellNum();

		// Index 1 is an inclusive bound, so a header starting at column 0 reads columns 0 and 1,
		// while one starting past column 1 collects nothing.
		int endCloumn = 1;

		JSONObject data = new JSONObject();
		JSONArray array = new JSONArray();
		data.put("出院记录", array);
		while (rows.hasNext()) {
			row = rows.next();
			for (int i = startCloumn; i <= endCloumn; i++) {
				Cell cell = row.getCell(i);
				// Missing and blank cells add nothing, so the array holds only non-blank values,
				// row by row and left to right.
				if (cell == null || cell.getCellType() == Cell.CELL_TYPE_BLANK) {
					continue;
				}
				String value = ExcelTools.getCellValue(cell).toString();
				array.add(value);
			}
		}

		System.out.println(data.toJSONString());
	}

	public static void main(String[] args) {

		ExcelAnchor tool = new ExcelAnchor();
		File directory = new File("");

		try {
			System.out.println(directory.getCanonicalPath());
			System.out.println(directory.getAbsolutePath());// 获取绝对路径
		} catch (IOException e) {
		}
		tool.read("./DaX/测试字典症状编码.xlsx");
	}

}
