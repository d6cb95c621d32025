/*
 * Builds a summary spreadsheet of code counts per center from one Excel file or a folder of them,
 * all during construction. The constructor checks the config first. initCodeTitles then takes from
 * the rule workbook the codes and code columns for the configured type. loadData turns each data
 * file into a counter object keyed by center, and setExcelData pivots those objects into one row
 * per statistic. saveExcel writes the result through createWorkBook. nextDocument always returns
 * null, so this reader yields no documents; its output is the written file.
 */
package com.cylatec.data.DaX.reader;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.monitorjbl.xlsx.StreamingReader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;

public class DSExcelCodeCountReader extends AbsDSReader {

	// 要统计的代码
	private ArrayList<String> mCodes;
	// 需要统计代码的标题
	private JSONObject mCheckTitleJson;
	// 不能为空的标题
	private JSONArray mCheckEmptyTitles;

	// 行标题
	private ArrayList<String> mRowTitles = new ArrayList<>();
	// 所有中心name
	private ArrayList<String> mCenters;
	// 统计行
	private ArrayList<JSONObject> mList;

	/**
	 * Number of entries found at the path, folders included, used only in progress output.
	 */
	private int mFileCount;

	/**
	 * Counts data files while loading for progress output, then is reset to 0, so getTotalCount
	 * returns 0 after construction.
	 */
	private long mCount;
	/**
	 * Rows counted in the file being loaded; it is reset per file and set to 0 after loading ends.
	 */
	private long mReaded;
	private String mType;
	private String mWritterPath;

	public DSExcelCodeCountReader(JSONObject config) throws Exception {
		super(config);
		String path = config.getString("path");
		if (path == null || "".equals(path)) {
			throw new Exception("参数path不能为空");
		}

		mWritterPath = config.getString("writterPath");
		if (mWritterPath == null || "".equals(mWritterPath)) {
			throw new Exception("参数writterPath不能为空");
		}
		// Only the extension is checked; the file is written by createWorkBook as an XSSF (xlsx)
		// workbook whatever the extension.
		if (!mWritterPath.endsWith(".xls") && !mWritterPath.endsWith(".xlsx")) {
			throw new Exception("参数writterPath部位Excel格式的文件！");
		}
		mType = config.getString("type");
		if (mType == null || "".equals(mType)) {
			throw new Exception("参数type不能为空");
		}

		JSONArray emptyTitles = config.getJSONArray("checkEmptyTitles");
		if (emptyTitles == null) {
			mCheckEmptyTitles = new JSONArray();
		} else {
			mCheckEmptyTitles = emptyTitles;
		}

		String codePath = config.getString("codePath");
		if (codePath == null || "".equals(codePath)) {
			throw new Exception("参数codePath不能为空");
		}
		if (!codePath.endsWith(".xls") && !codePath.endsWith(".xlsx")) {
			throw new Exception("参数rulePath部位Excel格式的文件！");
		}
		initCodeTitles(codePath);
		mCenters = new ArrayList<>();
		mList = new ArrayList<>();
		// When the rule file has no codes for this type, construction stops here. No row titles
		// are set and no output file is written.
		if (mCodes == null || mCodes.size() == 0) {
			return;
		}
		// This order fixes the order of the output rows: four fixed counts, then one row per
		// empty-check title, each code, and the total.
		mRowTitles.add("入院RID数");
		mRowTitles.add("出院RID数");
		mRowTitles.add("PID计数");
		mRowTitles.add("实体数");
		for (int i = 0; i < mCheckEmptyTitles.size(); i++) {
			mRowTitles.add(mCheckEmptyTitles.getString(i));
		}
		mRowTitles.addAll(mCodes);
		mRowTitles.add("合计");

		File file = new File(path);
		if (!file.exists()) {
			throw new Exception("文件或文件夹不存在");
		}
		System.out.println("开始统计:");
		File[] files = null;
		if (file.isDirectory()) {
			files = file.listFiles();
		} else {
			files = new File[] { file };
		}
		mFileCount = files.length;

		JSONObject datas = new JSONObject();
		// Only plain files are counted, and entries that are not Excel return null from loadData.
		// When two files resolve to the same center name, the later one replaces the earlier in
		// datas.
		for (File f : files) {
			if (f.isFile()) {
				mCount++;
				JSONObject obj = loadData(f);
				if (obj != null) {
					datas.put(obj.getString("中心"), obj);
				}
			}
		}

		System.out.println("---统计结束---");
		mCount = 0;
		mReaded = 0;
		if (datas.size() > 0) {
			setExcelData(datas);
		}
		saveExcel();
	}

	/**
	 * Scans the first sheet after its header row for the first row whose first cell equals the
	 * configured type. Column 1 gives the codes to count and column 2 gives the data column titles
	 * to search for them, both split on '+'. Only that first matching row is used, because of the
	 * break. A missing rule file leaves both collections empty.
	 */
	private void initCodeTitles(String rulePath) {
		mCodes = new ArrayList<>();
		mCheckTitleJson = new JSONObject();
		System.out.println("加载代码规则文件");
		File file = new File(rulePath);
		if (!file.exists() || !file.isFile()) {
			return;
		}
		Workbook workbook = null;
		try {
			workbook = StreamingReader.builder().rowCacheSize(1500).open(file);
		} catch (Exception e) {
			System.out.println("读取excel错误:" + rulePath);
		}
		Sheet sheet = workbook.getSheetAt(0);
		Iterator<Row> rowIterator = sheet.iterator();

		if (rowIterator.hasNext()) {
			// 标题行
			rowIterator.next();
		}

		while (rowIterator.hasNext()) {
			Row row = rowIterator.next();
			Cell cell = row.getCell(0);
			if (cell == null || cell.getCellType() != Cell.CELL_TYPE_STRING) {
				continue;
			}
			String title = cell.getStringCellValue();
			if (!mType.equals(title)) {
				continue;
			}

			Cell codeCell = row.getCell(1);
			String[] codes = getCellValue(codeCell);
			if (codes != null) {
				for (String code : codes) {
					mCodes.add(code);
				}
			}

			Cell titleCell = row.getCell(2);
			String[] titles = getCellValue(titleCell);
			if (titles != null) {
				for (String code : titles) {
					mCheckTitleJson.put(code, 1);
				}
			}
			break;
		}

		try {
			workbook.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Splits a cell's text on a literal '+', so "A+B" gives ["A", "B"]. A missing cell or empty
	 * text gives null.
	 */
	private String[] getCellValue(Cell cell) {
		if (cell != null) {
			String codeStr = cell.getStringCellValue();
			if (codeStr != null && !"".equals(codeStr)) {
				String[] codes = codeStr.split("\\+");
				if (codes.length == 0) {
					codes = null;
				}
				return codes;
			}
		}
		return null;
	}

	/**
	 * 读取数据
	 */
	private JSONObject loadData(File file) {
		if (!file.isFile()) {
			return null;
		}
		String fileName = file.getName();
		if (!fileName.endsWith(".xls") && !fileName.endsWith(".xlsx")) {
			return null;
		}
		Workbook workbook = null;
		try {
			workbook = StreamingReader.builder().rowCacheSize(1500).open(file);
		} catch (Exception e) {
			System.out.println("读取excel错误:" + fileName);
			return null;
		}
		Sheet sheet = workbook.getSheetAt(0);
		System.out.println("统计文件:" + fileName);
		mReaded = 0;

		// Every configured empty-check title starts at -1, so a non-null getInteger below means
		// the header title is one of them. Titles never found stay at -1 and are skipped per row.
		JSONObject checkEmptyObject = new JSONObject();
		for (int i = 0; i < mCheckEmptyTitles.size(); i++) {
			checkEmptyObject.put(mCheckEmptyTitles.getString(i), -1);
		}

		int ridIndex = -1;
		int typeIndex = -1;
		int centerIndex = -1;
		int pidIndex = -1;
		ArrayList<Integer> checkIndexs = new ArrayList<>();
		Iterator<Row> rowIterator = sheet.iterator();

		if (rowIterator.hasNext()) {
			// 标题行
			Row headRow = rowIterator.next();
			int lastTitleNum = headRow.getLastCellNum();
			int firstTitleNum = headRow.getFirstCellNum();
			// The header scan stops at the first missing cell, so columns after a gap are ignored.
			// A title is matched against the fixed names first, then the code columns, then the
			// empty-check titles, so each column fills at most one role.
			for (int i = firstTitleNum; i <= lastTitleNum; i++) {
				Cell cell = headRow.getCell(i);
				if (cell == null) {
					lastTitleNum = i - 1;
					break;
				}
				if (cell.getCellType() == Cell.CELL_TYPE_STRING) {
					String title = cell.getStringCellValue();
					if ("RID".equals(title)) {
						ridIndex = i;
					} else if ("PID".equals(title)) {
						pidIndex = i;
					} else if ("中心".equals(title)) {
						centerIndex = i;
					} else if ("记录类型".equals(title)) {
						typeIndex = i;
					} else if (mCheckTitleJson.getIntValue(title) == 1) {
						checkIndexs.add(i);
					} else if (checkEmptyObject.getInteger(title) != null) {
						checkEmptyObject.put(title, i);
					}
				}
			}
		}
		if (centerIndex == -1) {
			System.out.println("没有找到中心");
			return null;
		}
		String center = null;
		JSONObject json = new JSONObject();
		// The two record-type keys hold sets of RID values, and their sizes become the RID counts
		// once the rows have been read.
		json.put("入院记录", new JSONObject());
		json.put("出院记录", new JSONObject());
		JSONObject pidObject = new JSONObject();

		while (rowIterator.hasNext()) {
			Row row = rowIterator.next();
			// The center comes from the first row with a center cell. When the name is taken,
			// digits are appended from 1 upward: with "A" and "A1" already listed, "A" becomes
			// "A2".
			if (center == null && row.getCell(centerIndex) != null) {
				Cell centerCell = row.getCell(centerIndex);
				center = centerCell.getStringCellValue();
				// 中心重名时依次加1, 2, ...
				for (int index = 1; mCenters.indexOf(center) != -1; index++) {
					center = centerCell.getStringCellValue() + index;
				}
				json.put("中心", center);
				mCenters.add(center);
			}

			if (typeIndex != -1) {
				Cell typeCell = row.getCell(typeIndex);
				// When a type column exists, a row without a type cell is skipped whole and counts
				// toward nothing, not even the row count.
				if (typeCell == null) {
					continue;
				}
				String type = typeCell.getStringCellValue();
				// Only the two record types preset above find a set; other type values leave
				// typeObj null and add no RID.
				JSONObject typeObj = json.getJSONObject(type);
				if (typeObj != null && ridIndex != -1 && row.getCell(ridIndex) != null) {
					Cell ridCell = row.getCell(ridIndex);
					String rid = ridCell.getStringCellValue();
					typeObj.put(rid, 1);
				}
			}
			mReaded++;

			if (pidIndex != -1 && row.getCell(pidIndex) != null) {
				Cell pidCell = row.getCell(pidIndex);
				String pid = pidCell.getStringCellValue();
				pidObject.put(pid, 1);
			}

			if (checkIndexs.size() > 0) {
				for (int i = 0; i < checkIndexs.size(); i++) {
					Cell mcodeCell = row.getCell(checkIndexs.get(i));
					if (mcodeCell != null) {
						String mcode = mcodeCell.getStringCellValue();
						// A code cell is split on commas and each part adds one to its own
						// counter, so "X,Y" raises both X and Y. Parts that are not configured
						// codes are counted too but never reach the output rows.
						String[] codes = mcode.split(",");
						for (String code : codes) {
							int count = json.getIntValue(code);
							count++;
							json.put(code, count);
						}
					}

				}
			}

			Set<String> keySet = checkEmptyObject.keySet();
			if (keySet.size() > 0) {
				Iterator<String> keys = keySet.iterator();
				while (keys.hasNext()) {
					String key = keys.next();
					int index = checkEmptyObject.getIntValue(key);
					if (index < 0) {
						continue;
					}
					boolean add = false;
					Cell cell = row.getCell(index);
					// A cell counts as empty when it is missing, blank, or a string that is empty
					// after trimming; numeric and other cell types never count.
					if (cell == null || cell.getCellType() == Cell.CELL_TYPE_BLANK) {
						add = true;
					} else if (cell.getCellType() == Cell.CELL_TYPE_STRING) {
						String value = cell.getStringCellValue().trim();
						if ("".equals(value)) {
							add = true;
						}
					}
					if (add) {
						int count = json.getIntValue(key);
						count++;
						json.put(key, count);
					}
				}
			}

			if (mReaded % 1000 == 0) {
				System.out.println(mCount + "/" + mFileCount + "-" + mReaded);
			}
		}
		System.out.println(mCount + "/" + mFileCount + "-" + mReaded);
		// Converts the sets into counts and drops the set objects, so every remaining value is a
		// number or the center name.
		json.put("实体数", mReaded);
		json.put("PID计数", pidObject.keySet().size());
		json.put("入院RID数", json.getJSONObject("入院记录").size());
		json.put("出院RID数", json.getJSONObject("出院记录").size());
		json.remove("入院记录");
		json.remove("出院记录");

		// The total sums only the configured codes, taking 0 for any code that never occurred.
		int count = 0;
		for (int i = 0; i < mCodes.size(); i++) {
			int c = json.getIntValue(mCodes.get(i));
			count += c;
		}
		json.put("合计", count);

		// With no center cell in any row, the name is the second '-' part of the file name, so
		// "data-north-1.xlsx" gives "north". With no '-', a placeholder with the file counter is
		// used.
		if (center == null) {
			String[] arys = fileName.split("-");
			if (arys.length < 2) {
				center = "未找到中心" + mCount;
			} else {
				center = fileName.split("-")[1];
			}

			json.put("中心", center);
			mCenters.add(center);
		}

		try {
			workbook.close();
		} catch (Exception e) {
		}
		return json;
	}

	private void setExcelData(JSONObject datas) {
		for (String title : mRowTitles) {
			mList.add(createRow(title, datas));
		}
	}

	/**
	 * Builds one output row: the statistic name, then each center's value for that key, with 0
	 * when absent, then their sum. With centers A=5 and B=7, key "合计" gives {统计: 合计, A: 5, B: 7,
	 * 合计: 12}. Each center in mCenters must have an entry in datas.
	 */
	private JSONObject createRow(String key, JSONObject datas) {
		JSONObject obj = new JSONObject();
		obj.put("统计", key);
		int count = 0;
		for (String center : mCenters) {
			JSONObject json = datas.getJSONObject(center);
			int c = json.getIntValue(key);
			obj.put(center, c);
			count += c;
		}
		obj.put("合计", count);
		return obj;
	}

	private void saveExcel() {
		System.out.println("开始保存...");
		if (mList.size() == 0) {
			System.out.println("没有可写入的数据...");
			return;
		}
		// Only a '/' after the first character marks a folder, so "out/r.xlsx" creates "out" and
		// "r.xlsx" creates nothing.
		int slashIndex = mWritterPath.lastIndexOf("/");
		// 没有目录部分时无需创建文件夹
		if (slashIndex > 0) {
			String folderName = mWritterPath.substring(0, slashIndex);
			File file = new File(folderName);
			if (!file.exists()) {
				file.mkdirs();
			}
		}
		try {
			FileOutputStream fout = new FileOutputStream(mWritterPath);
			SXSSFWorkbook wbs = createWorkBook();
			wbs.write(fout);
			wbs.close();
			fout.close();
			System.out.println("===保存结束===");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private SXSSFWorkbook createWorkBook() {
		int rowIndex = 0;
		// SXSSF keeps a window of 100 rows in memory and flushes older rows to temporary storage.
		SXSSFWorkbook wbs = new SXSSFWorkbook(100);
		SXSSFSheet sheet = wbs.createSheet("工作表一");
		SXSSFRow row = sheet.createRow(rowIndex);
		XSSFCellStyle style = (XSSFCellStyle) wbs.createCellStyle();
		// 居中对齐
		style.setAlignment(XSSFCellStyle.ALIGN_CENTER);
		// Columns are the statistic name, each center in load order, and the overall total. The
		// same list is used as the keys into each row object, so header and values stay aligned.
		ArrayList<String> heads = new ArrayList<>(mCenters);
		heads.add(0, "统计");
		heads.add("合计");
		for (int t = 0; t < heads.size(); t++) {
			SXSSFCell cell = row.createCell(t);
			cell.setCellStyle(style);
			cell.setCellValue(heads.get(t));
		}
		for (int i = 0; i < mList.size(); i++) {
			rowIndex++;
			row = sheet.createRow(rowIndex);
			JSONObject json = mList.get(i);
			for (int t = 0; t < heads.size(); t++) {
				String head = heads.get(t);
				SXSSFCell cell = row.createCell(t);
				cell.setCellStyle(style);
				cell.setCellValue(json.getString(head));
			}
		}

		return wbs;
	}

	@Override
	public JSONObject nextDocument() throws Exception {
		return null;
	}

	@Override
	public long getTotalCount() {
		return mCount;
	}

	@Override
	public long getReadCount() {
		return mReaded;
	}

	@Override
	public void verifyConfig(JSONObject configRoot) {
	}

	@Override
	public void close() {
	}

	@Override
	public boolean isDBTask() {
		return false;
	}

	@Override
	public Object getConnection() {
		return null;
	}

}
