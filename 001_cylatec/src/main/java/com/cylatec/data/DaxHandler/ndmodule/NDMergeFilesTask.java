/*
 * Merges spreadsheet files into one new workbook. A single file, or every file of a directory, is
 * opened with a streaming reader, and the rows of its first sheet are appended to one output
 * sheet, which is saved to the "write" path at the end. The header row is copied only from the
 * first file that has one, and every later file's first row is dropped. The fields hold the output
 * workbook, sheet and style, the next output row number and the progress counters that the read
 * methods share.
 */
package com.cylatec.data.DaxHandler.ndmodule;

import com.alibaba.fastjson.JSONObject;
import com.monitorjbl.xlsx.StreamingReader;
import com.cylatec.data.DaX.itrans.INoDataModule;
import com.cylatec.data.DaxHandler.tools.HQTools;
import com.cylatec.data.DaxHandler.tools.excel.ExcelTools;

import java.io.File;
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
 * 
 * 合并 表格文件
 *
 */
public class NDMergeFilesTask extends INoDataModule{
	private Workbook mSaveWorkbook;
	private SXSSFSheet mSaveSheet;
	private XSSFCellStyle mStyle;
	/**
	 * Next free row index in the output sheet; it keeps growing across files, so each file's rows
	 * follow those of the previous one.
	 */
	private int mRowCount;
	/**
	 * Set once the first header row has been written; after that, every later file's first row is
	 * read and discarded.
	 */
	private boolean mISetTitle;
	private String mWritterPath;
	private int mFileCount;
	private int mLen;
	private int mReaded;
	@Override
	protected void doNoDataTask(JSONObject config) throws Exception {
		JSONObject taskConfig = config.getJSONObject("task");
		if(HQTools.isJsonObjectEmpty(taskConfig)){
			throw new Exception("合并文件任务参数‘task’不能为空");
		}
		String path = taskConfig.getString("path");
		if(HQTools.isEmpty(path)){
			throw new Exception("参数输入文件路径path不能为空");
		}
		mWritterPath = taskConfig.getString("write");
		if(HQTools.isEmpty(mWritterPath)){
			throw new Exception("参数输出文件路径write不能为空");
		}
		File file = new File(path);
		if(!file.exists()){
			// A missing input path ends the task quietly, and no output file is written.
			return;
		}
		// The streaming workbook keeps a window of 1500 rows in memory and flushes older ones, so
		// a large merge need not fit in memory.
		mSaveWorkbook = new SXSSFWorkbook(1500);
		mSaveSheet = (SXSSFSheet) mSaveWorkbook.createSheet("工作表一");
		mStyle = (XSSFCellStyle) mSaveWorkbook.createCellStyle();
		// 设置单元格居中
		mStyle.setAlignment(XSSFCellStyle.ALIGN_CENTER);
		
		System.out.println("~~开始合并:");
		File[] files = null;
		if(file.isDirectory()){
			files = file.listFiles();
		}else{
			files = new File[]{file};
		}
		mFileCount = files.length;
		for(File f : files){
			// Counts every entry, directories included, so progress reads like "3/10" even when
			// entry 3 is skipped.
			mLen++;
			System.out.println("读取文件:"+mLen+"/"+mFileCount+":"+f.getName());
			if(f.isFile()){
				loadData(f);
			}
		}
		
		ExcelTools.saveExcel(mSaveWorkbook, mWritterPath);
	
	}
		
	/**
	 * 读取表格内容
	 * @param file
	 */
	private void loadData(File file){
		String fileName = file.getName();
		//不是表格文件
		if(!fileName.endsWith(".xls") && !fileName.endsWith(".xlsx")){
			// Only names ending in .xls or .xlsx are read, and endsWith is case-sensitive, so
			// "A.XLSX" is skipped.
			return;
		}
		
		Workbook workbook = null;
		try {
			workbook = StreamingReader.builder().rowCacheSize(1500).open(file);    
		} catch (Exception e) {
			System.out.println("读取excel错误:"+fileName);
		}
		if(workbook == null){
			return;
		}
		readWorkbook(workbook);
	}
	

	/**
	 * 读取表格中第一个工作表的数据
	 * 
	 * @param workbook
	 */
	private void readWorkbook(Workbook workbook) {
		Sheet sheet = workbook.getSheetAt(0);
		if (sheet == null) {
			return;
		}
		Iterator<Row> rowIterator = sheet.iterator();
		// 处理第一行标题
		if (!rowIterator.hasNext()) {
			return;
		}
		// Restarts for each file and drives a progress line every 100 data rows.
		mReaded = 0;
		Row titleRow = rowIterator.next();
		if (!mISetTitle) {
			mISetTitle = true;
			createRow(titleRow);
		}
		// 处理每一行数据
		while (rowIterator.hasNext()) {
			mReaded++;
			if (mReaded % 100 == 0) {
				System.out.println(mLen + "/" + mFileCount + ": "
						+ mReaded);
			}
			Row row = rowIterator.next();
			createRow(row);
		}
	}

	private void createRow(Row srcRow) {
		SXSSFRow row = mSaveSheet.createRow(mRowCount++);
		int lastTitleNum = srcRow.getLastCellNum();
		int firstTitleNum = srcRow.getFirstCellNum();
		// getLastCellNum is one past the last cell, so the final pass finds no cell and is skipped
		// along with any gaps. Each kept cell lands in the same column as its source and is stored
		// as the text from toString.
		for (int i = firstTitleNum; i <= lastTitleNum; i++) {
			Cell srcCell = srcRow.getCell(i);
			if (srcCell == null) {
				continue;
			} else {
				Object value = ExcelTools.getCellValue(srcCell);
				SXSSFCell cell = row.createCell(i);
				cell.setCellStyle(mStyle);
				cell.setCellValue(value.toString());
			}
		}
	}
}
