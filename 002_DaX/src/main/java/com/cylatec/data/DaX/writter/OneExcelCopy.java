/*
 * Writes one xlsx workbook from routed data and can also forward each finished row, as one
 * JSONObject, to a pipe writer. Column titles come either from a fixed headings array or, without
 * one, from each router's extra.intParam1 column and first path section name. writeAtomData fills
 * the heading row and the current data row. onOneDocTransComplete moves on to the next row and
 * forwards the piped row. onAllComplete saves the file, optionally renamed by slice key and
 * zipped. In pipe-only mode no workbook exists and nothing is saved.
 */
package com.cylatec.data.DaX.writter;

import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.path.Router;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.apache.commons.io.FileUtils;
import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

class OneExcelCopy implements DSWritter {
	private SXSSFWorkbook sxssfWorkbook;
	private SXSSFSheet sxssfSheet;
	private int rowIndex = 0;
	private String filename;
	private String password;
	private SXSSFRow row = null;
	/**
	 * Non-null only while the first document of a sheet is being written; headings go into it, and
	 * it is cleared after that document.
	 */
	private SXSSFRow firstRow = null;
	private ArrayList<String> outFilenames;
	private String currentSliceKey = null;
	private final int fileCount;
	private String[] headings = null;
	
	/**
	 * The row handed to the pipe writer, keyed by heading name.
	 */
	private JSONObject pipeOneRowData = new JSONObject();
	public static final int PIPE_NONE = 0;
	public static final int PIPE_ONLY = 1;
	public static final int AND_PIPE_WRITE = 2;
	private int pipeMode = PIPE_NONE;
	private boolean isHeadingsReady = false;
	private String[] pipeHeadings;
	private DSWritter pipeWritter;
	
	private final static Router defaultRouter = new Router();
	
	public OneExcelCopy(String password, String filename, ArrayList<String> outFilenames, int fileCount, String[] headings, DSWritter pipeWritter, String strPipeMode ) {
		this.filename = filename;
		this.password = password;

		this.pipeWritter = pipeWritter;
		
		if(strPipeMode != null && !strPipeMode.isEmpty()) {
			if(strPipeMode.equals("pipe_only")) {
				pipeMode = PIPE_ONLY;
			} else if(strPipeMode.equals("pipe_and_write")) {
				pipeMode = AND_PIPE_WRITE;
			}
		}
		if(pipeMode != PIPE_ONLY) {
			// SXSSF keeps 1500 rows in memory and flushes older ones out; row 0 is reserved for
			// headings, so data starts at row 1.
			sxssfWorkbook = new SXSSFWorkbook(1500);
			sxssfSheet = sxssfWorkbook.createSheet();
			firstRow = sxssfSheet.createRow(rowIndex++);
		}
		this.outFilenames = outFilenames;
		this.fileCount = fileCount;
		this.headings = headings;
	}

	public ArrayList<String> getOutFilenames() {
		return outFilenames;
	}
	
	public void setCurrentSliceKey(String currentSliceKey)
	{
		this.currentSliceKey=currentSliceKey;
	}

	@Override
	public void writeAtomData(Hashtable<String, Object> keys, Object data, Router router) {
		if(firstRow != null) {
			if(headings == null) {
				if(pipeMode != PIPE_ONLY) {
					if(router.getExtra() == null) {
						throw new RuntimeException("excel作为writter时必须提供extra.int_param1, 表示列序号!");
					}
					// Without headings, each routed cell names its own column: the first path
					// section becomes the title at index intParam1.
					firstRow.createCell(router.getExtra().intParam1).setCellValue(router.getToPath().getSections().get(0).getName());
				}
			} else {
				if(pipeMode != PIPE_ONLY) {
					// With headings, the whole title row is rewritten on each call while firstRow
					// is set.
					for(int i=0;i<headings.length;i++) {
						firstRow.createCell(i).setCellValue(headings[i]);
					}
				}
			}
		}
		// The first data row is made here; later rows are pre-made by onOneDocTransComplete.
		if(row == null && sxssfSheet != null) {
			row = sxssfSheet.createRow(rowIndex++);
		}

		if(needPipe() && !isHeadingsReady && headings == null) {
			if(pipeHeadings == null) {
				// Column indexes for piped titles must be below 128, the size of this array.
				pipeHeadings = new String[128];
			}
			pipeHeadings[router.getExtra().intParam1] = router.getToPath().getSections().get(0).getName();
		}
		if(data != null) {
			if(headings == null) {
				if(pipeMode != PIPE_ONLY) {
					String cellValue = data.toString();
					SXSSFCell cell=row.createCell(router.getExtra().intParam1);
					cell.setCellValue(cellValue);
				}
				if(needPipe()) {
					pipeOneRowData.put(pipeHeadings[router.getExtra().intParam1], data.toString());
				}
			} else {
				if(data instanceof JSONObject) {
					if(pipeMode != PIPE_ONLY) {
						JSONObject dataObj = (JSONObject)data;
						for(int i=0;i<headings.length;i++){
							// Cells are placed by heading position, and a null value leaves its
							// cell blank.
							String cellValue = dataObj.getString(headings[i]);
							if(cellValue != null) {
								SXSSFCell cell=row.createCell(i);
								cell.setCellValue(cellValue);
							}
						}
					}
					if(needPipe()) {
						JSONObject dataObj = (JSONObject)data;
						for(int i=0;i<headings.length;i++){
							String cellValue = dataObj.getString(headings[i]);
							if(cellValue != null) {
								pipeOneRowData.put(headings[i], cellValue);
							}
						}
						// The fixed headings become the pipe titles, so the gap check in
						// onOneDocTransComplete is skipped.
						pipeHeadings = headings;
						isHeadingsReady = true;//说明pipeHeadings已经搞定了, 以后不再动pipeHeadings
					}
				} else {
					throw new RuntimeException("由于excel writter配置了heading，所以唯一输出路由输出的数据必须是JSONObject!");
				}
			}
		}
	}

	private boolean needPipe() {
		return (pipeMode == AND_PIPE_WRITE || pipeMode == PIPE_ONLY);
	}
	
	@Override
	public void onOneDocTransComplete(Hashtable<String, Object> keys, Router router) {
		if(pipeMode != PIPE_ONLY) {
			// At the xlsx row limit, a new sheet starts with its own heading row, which the next
			// document's writeAtomData fills.
			if(rowIndex >= SpreadsheetVersion.EXCEL2007.getLastRowIndex()) {
				rowIndex = 0;
				sxssfSheet = sxssfWorkbook.createSheet();
				firstRow = sxssfSheet.createRow(rowIndex++);
				row = sxssfSheet.createRow(rowIndex++);
			} else {
				// Pre-creating the next row leaves one empty trailing row after the last document.
				row = sxssfSheet.createRow(rowIndex++);
				firstRow = null;
			}
		}

		if(isHeadingsReady == false && needPipe() && headings == null) {
			// Titles are trimmed to the highest filled slot, and any gap is an error: with slots
			// 0, 1 and 3 filled the count is 4, and empty slot 2 raises the exception.
			int headingCount = 0;
			for(int i=0;i<pipeHeadings.length;i++) {
				if(pipeHeadings[i] != null) {
					headingCount = i + 1;
				}
			}
			for(int i=0;i<headingCount;i++) {
				if(pipeHeadings[i] == null) {
					throw new RuntimeException("严重错误，有列" + i + "未计算表头，理论上既是找不到数据也会调用writeAtomData尝试写入null数据!"); 
				}
			}
	
			String[] tmpPipeHeadings = new String[headingCount];
			System.arraycopy(pipeHeadings, 0, tmpPipeHeadings, 0, headingCount);
			pipeHeadings = tmpPipeHeadings;
			isHeadingsReady = true;
		}
		if(needPipe() && pipeOneRowData.size() > 0) {
			// A document with no piped values sends nothing; the pipe writer gets the row under a
			// plain Router with null keys.
			pipeWritter.writeAtomData(null, pipeOneRowData, defaultRouter);
			pipeWritter.onOneDocTransComplete(null, defaultRouter);
		}
		
		// A new object is made instead of calling clear(), so the map handed to the pipe writer is
		// not emptied afterwards.
		pipeOneRowData = new JSONObject();
	}

	@Override
	public void onAllComplete() {
		if(pipeMode == PIPE_ONLY) return;//直接扔达pipe，就不用写文件了
		
		try {
			if(currentSliceKey != null) {
				String sliceKey = currentSliceKey;
				// For example, fileCount 3 and key "a/b" give "0003_a_b", which turns "out.xlsx"
				// into "out_0003_a_b.xlsx".
				if(sliceKey.indexOf('/')>0) sliceKey=sliceKey.replaceAll("/", "_");
				sliceKey = String.format("%04d", this.fileCount)  +"_" + sliceKey;
				filename = filename.replace(".xlsx", "_" + sliceKey + ".xlsx");
			}

			// The recorded name is the final one, which is the zip name when zipping.
			outFilenames.add(filename);
			
			String excelFileName = filename;
			boolean isToZip = false;
			// With a .zip name, the workbook is first written under the same name with .xlsx, then
			// packed, and that plain file is deleted.
			if(excelFileName.endsWith(".zip")) {
				excelFileName=excelFileName.replace(".zip", ".xlsx");
				isToZip = true;
			}
			FileOutputStream fileOutputStream=new FileOutputStream(excelFileName);

			sxssfWorkbook.write(fileOutputStream);
			sxssfWorkbook.close();
			
			fileOutputStream.close();

			if(isToZip) {
				if(new File(filename).exists()) {
					FileUtils.forceDelete(new File(filename));
				}
				ZipFile zipFile = new ZipFile(filename);
				zipFile.setFileNameCharset("UTF-8");
				ArrayList<File> filesToAdd = new ArrayList<File>();
				filesToAdd.add(new File(excelFileName));
				ZipParameters parameters = new ZipParameters();
				parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE); // set compression method to deflate compression
	
				// With a password the entry is AES-256 encrypted; without one it is only deflated.
				if(password != null) {
					parameters.setEncryptFiles(true);
					parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
					
					//Set the AES encryption strength. This is only set when the encryption method is set to Zip4jConstants.ENC_METHOD_AES
					//This has to be one of Zip4jConstants.AES_STRENGTH_128 or Zip4jConstants.AES_STRENGTH_192 or Zip4jConstants.AES_STRENGTH_256
					parameters.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);
					//Set password
					parameters.setPassword(password);
				}
	
				zipFile.addFiles(filesToAdd, parameters);
				FileUtils.forceDelete(new File(excelFileName));//删除没有加密的rawfile
			}
		} catch(Exception e) {
			throw new RuntimeException("写入excel文件失败: " + filename, e);
		}
	}

	@Override
	public void close() {
		try {if(sxssfWorkbook != null) sxssfWorkbook.close(); } catch(Exception e) {} //如果也调用sxssfWorkbook.write，那么这里关闭会报exception的. 但是里面就吞了.
		
		// Closing this copy also closes the pipe writer, printing rather than raising its errors.
		if(pipeWritter != null) {
			try {pipeWritter.close();} catch(Exception e) {e.printStackTrace();}
		}
	}

	@Override
	public void initialize() {
		//dummy
	}

	@Override
	public Object getConnection() {
		return null;
	}
}
