/*
 * Shared Excel helpers built on POI: loading a workbook from a path, turning a sheet into a JSON
 * array of row objects keyed by header titles, reading one cell as a Java value, saving and
 * closing workbooks, and converting between column letters and numbers. loadExcelFileToArray
 * chains loadExcelFile, loadSheetToArray and close. loadSheetToArray reads each cell through
 * getCellValue, so both share its handling of empty and typed cells.
 */
package com.cylatec.data.DaxHandler.tools.excel;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.utils.Log;
import com.cylatec.data.DaxHandler.tools.HQTools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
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

/**
 * @Description excel处理的一些共用方法
 */

public class ExcelTools {

	/**
	 * 加载excel工作表
	 */
	public static Workbook loadExcelFile(String excelPath) {
		Log.i("开始加载excel文件...");
		File excelFile = new File(excelPath);
		// A missing path or a directory yields null rather than an exception, so callers must
		// check for null.
		if (!excelFile.exists() || excelFile.isDirectory()) {
			Log.i("文件 " + excelPath + " 不存在!");
			return null;
		}
		// The check uses only the path's suffix; the actual format is left to WorkbookFactory.
		if (!excelPath.endsWith(".xlsx") && !excelPath.endsWith(".xls")) {
			Log.i("文件 " + excelPath + " 不是excel文件!");
			return null;
		}
		Workbook workbook = null;
		try {
			workbook = WorkbookFactory.create(excelFile);
		} catch (Exception e) {
			// Any load failure becomes an unchecked exception carrying the path, and the original
			// cause is not attached.
			throw new RuntimeException("读取excel错误:" + excelPath);
		}
		return workbook;
	}

	/**
	 * 加载excel工作表 json格式
	 * 
	 * @throws Exception
	 */
	public static JSONArray loadExcelFileToArray(String path) throws Exception {
		Workbook workbook = loadExcelFile(path);
		Sheet sheet = workbook.getSheetAt(0);
		JSONArray array = loadSheetToArray(sheet);
		// The workbook is closed once the array is built, because the array holds only copied
		// values.
		workbook.close();
		return array;
	}

	/**
	 * 加载sheet成json格式
	 */
	public static JSONArray loadSheetToArray(Sheet sheet) {
		int firstTitleNum = 0; // 首行的第一个单元格位置
		int lastTitleNum = 0; // 首行最后一个有效标题的位置
		// 添加首行
		ArrayList<String> titles = new ArrayList<>();
		Iterator<Row> rowIterator = sheet.iterator();
		if (rowIterator.hasNext()) {
			Row headRow = rowIterator.next();
			// POI's getLastCellNum is one past the last cell index, so the loop below always
			// reaches a missing or blank title and trims lastTitleNum there.
			lastTitleNum = headRow.getLastCellNum();
			firstTitleNum = headRow.getFirstCellNum();
			for (int i = firstTitleNum; i <= lastTitleNum; i++) {
				Cell cell = headRow.getCell(i);
				// 空列(没有或空白的标题)结束所有行
				if (cell == null || HQTools.isEmpty(getCellValue(cell).toString())) {
					lastTitleNum = i - 1;
					break;
				}
				titles.add(getCellValue(cell).toString());
			}
		}
		// A sheet with no rows, or whose first header cell is blank, is rejected here.
		if (titles.size() == 0) {
			throw new RuntimeException("文件: 内容为空");
		}
		JSONArray array = new JSONArray();
		while (rowIterator.hasNext()) {
			// 开始处理每一行的数据
			JSONObject json = new JSONObject();
			Row row = rowIterator.next();
			// Only header-titled columns are read. Extra cells to the right are ignored, and
			// missing cells become "".
			for (int i = firstTitleNum; i <= lastTitleNum; i++) {
				// 空单元格由getCellValue处理
				Cell cell = row.getCell(i);
				Object value = ExcelTools.getCellValue(cell);
				// Titles are stored from index 0, so the offset aligns them. For example, if the
				// header starts at column 2, column 2 maps to titles[0].
				json.put(titles.get(i - firstTitleNum), value);
			}
			array.add(json);
		}
		return array;
	}

	/**
	 * 关闭excel工作表
	 */
	public static void closeWorkbook(Workbook wbs) {
		if (wbs != null) {
			try {
				wbs.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			wbs = null;
		}
	}

	/**
	 * 获取Excel中cell的值
	 */
	public static Object getCellValue(Cell cell) {
		// A null cell reads as "", which lets callers pass row.getCell results directly.
		if (cell == null) {
			return "";
		}
		int type = cell.getCellType();
		switch (type) {
		case Cell.CELL_TYPE_BOOLEAN:
			return cell.getBooleanCellValue();
		case Cell.CELL_TYPE_STRING:
			return cell.getStringCellValue();
		case Cell.CELL_TYPE_NUMERIC:
			// Date-formatted numbers come back as "yyyy-MM-dd HH:mm:ss" strings; other numbers
			// come back as Double, so 3 becomes 3.0.
			if (HSSFDateUtil.isCellDateFormatted(cell)) {
				SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Date dt = HSSFDateUtil.getJavaDate(cell.getNumericCellValue());
				return dateformat.format(dt);
			} else {
				return cell.getNumericCellValue();
			}

		// Other types, such as formula, blank or error cells, fall back to their string value. A
		// cell that cannot give one yields "".
		default:
			try {
				return cell.getStringCellValue();
			} catch (Exception e) {
				return "";
			}
		}
	}

	/**
	 * 保存excel文件
	 */
	public static void saveExcel(Workbook workbook, String writterPath) {
		if (workbook == null) {
			System.out.println("没有可写入的文件...");
			return;
		}
		System.out.println("开始保存...");
		// 如果文件夹不存在, 创建文件夹
		int index = writterPath.lastIndexOf("/");
		if (index > 0) {
			String folderName = writterPath.substring(0, index);
			File file = new File(folderName);
			if (!file.exists()) {
				file.mkdirs();
			}
		}

		try {
			FileOutputStream fout = new FileOutputStream(writterPath);
			workbook.write(fout);
			// Saving also closes the workbook, so it cannot be reused afterward. Errors are
			// printed, not rethrown.
			workbook.close();
			fout.close();
			System.out.println("===保存结束===");
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 根据列名获取列序号(从1开始,即A->1,B->2)
	 */
	public static int getExcelColumnNumber(String column) {
		// The letters are read as base 26 with digits 1 to 26. For example, "AB" gives 0*26+1=1,
		// then 1*26+2=28. Uppercase letters are expected.
		int result = 0;
		for (int i = 0; i < column.length(); i++) {
			result *= 26;
			result += column.charAt(i) - 'A' + 1;
		}
		return result;
	}

	/**
	 * 根据数字获取对应的列名(从1开始,即1->A,2->B)
	 */
	public static String getExcelColumnName(int number) {
		StringBuilder sb = new StringBuilder();
		// Each step subtracts 1 before taking the remainder, because letters run 1 to 26 with no
		// zero digit. For example, 28 gives num=27, so 'B'; then 27/26-1=0, so 'A'; then -1 stops
		// the loop. Reversing gives "AB".
		for (int num = number - 1; num >= 0; num = (num / 26) - 1) {
			int numChar = (num % 26) + 65; // 65 == 'A'
			sb.append((char) numChar);
		}
		return sb.reverse().toString();
	}
}
