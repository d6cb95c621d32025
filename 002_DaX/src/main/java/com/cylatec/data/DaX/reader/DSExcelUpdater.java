/*
 * Reads the first sheet of an .xlsx workbook as JSON documents keyed by the header row. A
 * caller-supplied Updater sees each document with its row, and a Remove predicate marks rows for
 * deletion. The constructor consumes the header row and fixes the column range
 * firstTitleNum..lastTitleNum. nextDocument maps each later cell in that range to the title at the
 * same offset, and save() deletes the marked rows and writes the workbook back over the same file.
 * When filename2obj is set, an object derived from the file path is attached to every document.
 */
package com.cylatec.data.DaX.reader;

import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.jsonlizer.CollectionJsonlizer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class DSExcelUpdater extends AbsDSReader {

	private Workbook workbook;
	private Sheet sheet;
	private Iterator<Row> rowIterator;
	private long readCount = 0;
	/**
	 * Inclusive index of the last header column, cut back to the column before the first missing
	 * header cell.
	 */
	private int lastTitleNum;
	private int firstTitleNum;

	public static interface Updater {
		void onUpdate(JSONObject doc, Row row, int lastTitleNum);
	}

	private Updater updater;

	public static interface Remove {
		boolean canRemove(JSONObject doc, Row row);
	}

	/**
	 * Public and set after construction; while null, no row is ever marked for removal.
	 */
	public Remove remove;
	private boolean filename2obj = false;
	private JSONObject filenameObj = new JSONObject();

	private String filename;

	public DSExcelUpdater(JSONObject config, Updater updater) throws Exception {
		super(config);
		this.updater = updater;
		filename = config.getString("filename");
		filename2obj = config.getBooleanValue("filename2obj");
		// filenameObj is built whether or not filename2obj is set, so getFilenameObj works either
		// way.
		createFilenameObj(filename);
		File file = new File(config.getString("filename"));
		workbook = new XSSFWorkbook(new FileInputStream(filename));
		sheet = workbook.getSheetAt(0);
		rowIterator = sheet.iterator();
		// The header row is consumed here, so the first nextDocument call starts at the first data
		// row.
		Row rowTitles = rowIterator.next();
		if (rowTitles == null) {
			return;
		}
		// The 2 functions gives different number
		lastTitleNum = rowTitles.getLastCellNum();
		firstTitleNum = rowTitles.getFirstCellNum();
		// POI's getLastCellNum is one past the last cell, so the inclusive loop reaches an empty
		// index and trims there: headers in columns 0..2 give first 0 and last 3, cell 3 is null,
		// and lastTitleNum becomes 2.
		for (int i = firstTitleNum; i <= lastTitleNum; i++) {
			Cell cell = rowTitles.getCell(i);
			if (cell == null) {
				// end
				lastTitleNum = i - 1;
				break;
			}
			if (cell.getCellType() == Cell.CELL_TYPE_STRING) {
				String title = cell.getStringCellValue();
				titles.add(title.trim());
			} else {
				// Only column 0 may hold a non-string header, and a blank one is stored as "无表头"
				// instead of an empty title.
				if (i != 0) {
					throw new RuntimeException("Unsupported cell type, 第一行表头只允许字符串!");
				}
				String title = cell.getStringCellValue();
				if (title.trim().equals("")) {
					title = "无表头";
				}
				titles.add(title);
			}
		}
	}

	@Override
	public void verifyConfig(JSONObject configRoot) {

	}

	@Override
	public boolean isDBTask() {
		return false;
	}

	protected ArrayList<String> titles = new ArrayList<String>();

	/**
	 * Rows collected while reading; they are removed from the sheet only when save() runs.
	 */
	ArrayList<Row> removeRows = new ArrayList<Row>();

	@Override
	public JSONObject nextDocument() throws Exception {
		boolean hasNext = rowIterator.hasNext();
		if (hasNext) {
			Row row = rowIterator.next();
			Hashtable<String, Object> oneDoc = new Hashtable<String, Object>();
			// index follows the title list while i follows the sheet column: with firstTitleNum 2,
			// column 4 maps to titles.get(2).
			int index = 0;
			for (int i = firstTitleNum; i <= lastTitleNum; i++) {
				Cell cell = row.getCell(i);
				if (cell != null) {
					Object value = DSExcelReader.getCellValue(cell);
					oneDoc.put(titles.get(index), value);
				}
				index++;
			}
			if (oneDoc.size() == 0) {
				// 空行
				if (remove != null && remove.canRemove(CollectionJsonlizer.toJSONObject(oneDoc), row)) {
					removeRows.add(row);
				}
				return nextDocument();
			}

			JSONObject res = CollectionJsonlizer.toJSONObject(oneDoc);
			if (updater != null) {
				// The updater gets lastTitleNum, the last data column, along with the live Row it
				// can modify.
				updater.onUpdate(res, row, lastTitleNum);
			}
			if (remove != null && remove.canRemove(res, row)) {
				removeRows.add(row);
			}
			if (filename2obj) {
				// Every document shares this single filenameObj instance.
				res.put("filename", filenameObj);
			}
			return res;
		} else {
			return null;
		}
	}

	/**
	 * Example: "data/a-b.xlsx" gives full_ws_filename "data/a-b.xlsx", full_wos_filename
	 * "data/a-b", ws_filename "a-b.xlsx", wos_filename "a-b" and filename {"0":"a","1":"b"}.
	 */
	private void createFilenameObj(String filename) {
		filenameObj.put("full_ws_filename", filename);
		int dotIdx = filename.lastIndexOf('.');
		if (dotIdx >= 0) {
			filenameObj.put("full_wos_filename", filename.substring(0, dotIdx));
		}

		// Only '/' is treated as a directory separator.
		int slashIdx = filename.lastIndexOf('/');
		if (slashIdx >= 0) {
			filename = filename.substring(slashIdx + 1);
		}
		filenameObj.put("ws_filename", filename);
		dotIdx = filename.lastIndexOf('.');
		if (dotIdx >= 0) {
			filename = filename.substring(0, dotIdx);
			filenameObj.put("wos_filename", filename);
		}
		if (filename.length() > 0) {
			JSONObject fn = new JSONObject();
			filenameObj.put("filename", fn);

			// Splits the base name on both the ASCII hyphen and the full-width hyphen; empty
			// pieces are dropped by StringTokenizer.
			StringTokenizer st = new StringTokenizer(filename, "-－");
			int index = 0;
			while (st.hasMoreTokens()) {
				fn.put("" + (index++), st.nextToken());
			}
		}
	}

	public JSONObject getFilenameObj() {
		return filenameObj;
	}

	@Override
	public long getTotalCount() {
		// The total is not known ahead of time, so -1 is reported.
		return -1;
	}

	@Override
	public long getReadCount() {
		return readCount;
	}

	@Override
	public void close() {
		try {
			workbook.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Removes every marked row and then overwrites the source file; write or close failures are
	 * printed, not thrown.
	 */
	public void save() {
		for (Row row : removeRows) {
			sheet.removeRow(row);
		}
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(filename);
			workbook.write(out);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

	@Override
	public Object getConnection() {

		return null;
	}
}
