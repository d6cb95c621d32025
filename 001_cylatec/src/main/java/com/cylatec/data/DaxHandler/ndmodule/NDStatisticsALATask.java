/*
 * Merges rows from lab-audit Excel workbooks into one output workbook, with one sheet for each
 * "source sheet-result value" pair. doNoDataTask validates the config, walks the input file or
 * directory and calls loadData for each file. loadData takes an entity name from the file name and
 * calls readSheet for two fixed sheets. readSheet finds the header and the result column, then
 * passes each row with a non-blank string result to writeRow, which lazily builds the streaming
 * workbook and its sheets. saveExcel writes everything once at the end; the counter fields only
 * feed console progress output.
 */
package com.cylatec.data.DaxHandler.ndmodule;

import com.alibaba.fastjson.JSONObject;
import com.monitorjbl.xlsx.StreamingReader;
import com.cylatec.data.DaX.itrans.INoDataModule;
import com.cylatec.data.DaX.reader.DSExcelReader;
import com.cylatec.data.DaxHandler.tools.HQTools;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;

/**
 * 该类用于统计化验审核结果，
 * 
 * 按“审核Sheet名-审核结果”分Sheet写入同一个Excel文件，
 * 
 * 每行首列为输入文件名中的实体名称。
 *
 */
public class NDStatisticsALATask extends INoDataModule {
	
	// 写入数据的文件位置
	private String mWritterPath;
	// 要写入的Excel文档
	private SXSSFWorkbook mWriteWordbook;
	// 数据行共用的居中样式
	private XSSFCellStyle mRowStyle;
	/**
	 * mLen is the 1-based number of the file being processed and mCount is the total entry count;
	 * both are used only in progress messages.
	 */
	private int mLen;
	private int mCount;
	/**
	 * Data rows read in the current sheet; readSheet resets it for each sheet.
	 */
	private int mReaded;

	@Override
	protected void doNoDataTask(JSONObject config) throws Exception {
		JSONObject task = config.getJSONObject("task");
		if (HQTools.isJsonObjectEmpty(task)) {
			throw new Exception("化验审核统计任务参数‘task’不能为空");
		}
		String path = task.getString("path");
		if (HQTools.isEmpty(path)) {
			throw new Exception("参数输入文件路径path不能为空");
		}
		mWritterPath = task.getString("write");
		if (HQTools.isEmpty(mWritterPath)) {
			throw new Exception("参数输出文件路径write不能为空");
		}
		
		File file = new File(path);
		// A nonexistent path ends the task quietly, and no output file is written.
		if (!file.exists()) {
			return;
		}

		System.out.println("开始统计:");
		File[] files = null;
		if (file.isDirectory()) {
			// listFiles is not recursive; subdirectories count toward mCount but the isFile check
			// below skips them.
			files = file.listFiles();
		} else {
			files = new File[] { file };
		}
		
		mCount = files.length;
		for (File f : files) {
			mLen++;
			System.out.println("读取文件:" + mLen + "/" + mCount + ":" + f.getName());
			if (f.isFile()) {
				loadData(f);
			}
		}
		// Saving happens once, after every file, so rows from all inputs end up in one workbook.
		saveExcel();
	}

	@SuppressWarnings("resource")
	private void loadData(File file) {
		Workbook workbook = null;
		String fileName = file.getName();
		if (!fileName.endsWith(".xls") && !fileName.endsWith(".xlsx")) {
			return;
		}
		
		// Example: "A-B-Plant.xlsx" becomes "A-B-Plant", which splits into ["A","B","Plant"], so
		// the entity is "Plant"; names with fewer than three dash-separated parts are skipped.
		String[] names = fileName.substring(0, fileName.lastIndexOf(".")).split("-");
		if (names.length < 3) {
			return;
		}
		String entityName = names[2];
		
		try {
			// The streaming reader keeps 1500 rows cached; if opening fails, workbook stays null
			// and the file is skipped.
			workbook = StreamingReader.builder().rowCacheSize(1500).open(file);
		} catch (Exception e) {
			System.out.println("读取excel错误:" + fileName);
		}
		if (workbook == null) {
			return;
		}
		readSheet(workbook, "化验名称审核", "化验名称审核", entityName);
		// In the second sheet the result column's header differs from the sheet name.
		readSheet(workbook, "化验结果审核", "审核结果", entityName);
	}

	private void readSheet(Workbook workbook, String sheetName, String title, String entityName) {
		// 获取Sheet，如不存在则返回(流式读取的getSheet对不存在的Sheet会抛异常)
		Sheet sheet = workbook.getSheetIndex(sheetName) < 0 ? null : workbook.getSheet(sheetName);
		if (sheet == null) {
			return;
		}
		// 导入进度
		mReaded = 0;
		// 待导入的字段
		int resultIndex = -1;
		ArrayList<String> titles = new ArrayList<String>();
		Iterator<Row> rowIterator = sheet.iterator();
        // 获取表头
		if (rowIterator.hasNext()) {
			Row headRow = rowIterator.next();
            int lastTitleNum = headRow.getLastCellNum();
            int firstTitleNum = headRow.getFirstCellNum();
            // The loop runs through getLastCellNum inclusive, and the first missing cell stops it,
            // so header columns after a gap are ignored.
            for (int i = firstTitleNum; i <= lastTitleNum; i++) {
                // 解决不正常ExcelCell
                Cell cell = headRow.getCell(i);
                if (cell == null) {
                    lastTitleNum = i - 1;
                    break;
                }
                if (cell.getCellType() == Cell.CELL_TYPE_STRING) {
                    String key = cell.getStringCellValue();
                	if (!HQTools.isEmpty(key)) {
                		// 全角转半角、英文转大写
                		key = HQTools.full2Half(key);
                		key = key.toUpperCase();
                		titles.add(key);
                		// The match is made on the normalized key; if several headers match, the
                		// last one's index wins.
                		if (key.equals(title)) {
                			resultIndex = i;
                		}
                	}
                }
            }
		}
		// 标题为空或没有结果列则返回
		if (titles.size() == 0 || resultIndex == -1) {
			return;
		}
		// Output column 0 holds the entity name, and writeRow copies source cell k-1 into output
		// column k, in step with this list.
		titles.add(0, "标准化验名");

		// 逐行读取数据
		while (rowIterator.hasNext()) {
			// Update the reading count
			mReaded++;
			if (mReaded % 1000 == 0) {
				System.out.println(mLen + "/" + mCount + ": " + mReaded);
			}
			
			Row row = rowIterator.next();
			// 判断结果单元格是否为空
			Cell cell = row.getCell(resultIndex);
			if (cell == null) {
				continue;
			}
			// Only string results are exported; numeric, boolean and other cell types are skipped.
			if (cell.getCellType() == Cell.CELL_TYPE_BLANK) {
				continue;
			}
			
			if (cell.getCellType() == Cell.CELL_TYPE_STRING) {
				String value = cell.getStringCellValue().trim();
				if ("".equals(value)) {
					continue;
				}
				// 写入excel
				writeRow(row, sheetName + "-" + value, titles, entityName);
			}
		}
	}
	
	private void writeRow(Row row, String sheetName, ArrayList<String> titles, String eneityName) {
		// The workbook is created on the first qualifying row, so saveExcel can tell when there is
		// nothing to write; SXSSF keeps 1500 rows in memory and flushes older ones to disk. One
		// style is shared by all data cells instead of one per cell.
		if (mWriteWordbook == null) {
			mWriteWordbook = new SXSSFWorkbook(1500);
			mRowStyle = (XSSFCellStyle)mWriteWordbook.createCellStyle();
			mRowStyle.setAlignment(XSSFCellStyle.ALIGN_CENTER);
		}
		// 获取写入EXCEL的Sheet
		Sheet sheet = getWriteSheet(sheetName, titles);
		// 创建新行
		SXSSFRow newRow = ((SXSSFSheet)sheet).createRow(sheet.getLastRowNum() + 1);
		// 创建单元格及单元格数据
		for(int i = 0; i < titles.size(); i++) {
			SXSSFCell cell = newRow.createCell(i);
			cell.setCellStyle(mRowStyle);
			Object value = null;
			if (i == 0) {
				value = eneityName;
			} else {
				// Output column i copies source column i-1; a missing source cell becomes an empty
				// string, and every value is written as text.
				Cell ce = row.getCell(i - 1);
				if (ce == null) {
					value = "";
				} else {
					value = DSExcelReader.getCellValue(ce);
				}
			}
			cell.setCellValue(value + "");
		}
	}

	private Sheet getWriteSheet(String sheetName, ArrayList<String> titles) {
		// The first row that targets a new sheet name also fixes that sheet's header; later rows
		// with other headers reuse it unchanged.
		SXSSFSheet sheet = mWriteWordbook.getSheet(sheetName); 
		if (sheet == null) {
			sheet = mWriteWordbook.createSheet(sheetName);
			// 所有Sheet头一样，表示所要存储的数据
			createSheetTitle(sheet, titles);
		}
		return sheet;
	}

	private void createSheetTitle(SXSSFSheet sheet, ArrayList<String> titles) {
		SXSSFRow row = sheet.createRow(0);
		XSSFCellStyle style = (XSSFCellStyle)mWriteWordbook.createCellStyle();
		style.setAlignment(XSSFCellStyle.ALIGN_CENTER);
		for (int t = 0; t < titles.size(); t++) {
			SXSSFCell cell = row.createCell(t);
			cell.setCellStyle(style);
			cell.setCellValue(titles.get(t));
		}
	}

	private void saveExcel() {
		if (mWriteWordbook == null) {
			System.out.println("没有可写入的文件...");
			return;
		}
		System.out.println("开始保存...");
		
		// Only "/" is treated as a separator; a slash at index 0 or no slash skips directory
		// creation.
		int folderIndex = mWritterPath.lastIndexOf("/");
		if (folderIndex > 0) {
			String folderName = mWritterPath.substring(0, folderIndex);
			File file = new File(folderName);
			if (!file.exists()) {
				file.mkdirs();
			}
		}
		
		FileOutputStream fout;
		// Errors are printed, not rethrown, so a failed save does not fail the task.
		try {
			fout = new FileOutputStream(mWritterPath);
			mWriteWordbook.write(fout);
			mWriteWordbook.close();
			fout.close();
			System.out.println("===保存结束===");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
