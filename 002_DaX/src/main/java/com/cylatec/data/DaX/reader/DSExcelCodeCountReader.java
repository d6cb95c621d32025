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

	private int mFileCount;

	private long mCount;
	private long mReaded;
	private String mType;
	private String mWritterPath;

	public DSExcelCodeCountReader(JSONObject config) throws Exception {
		super(config);
		String path = config.getString("path");
		if (path == null || "".equals(path)) {
			throw new Exception("\u53c2\u6570path\u4e0d\u80fd\u4e3a\u7a7a");
		}

		mWritterPath = config.getString("writterPath");
		if (mWritterPath == null || "".equals(mWritterPath)) {
			throw new Exception("\u53c2\u6570writterPath\u4e0d\u80fd\u4e3a\u7a7a");
		}
		if (!mWritterPath.endsWith(".xls") && !mWritterPath.endsWith(".xlsx")) {
			throw new Exception("\u53c2\u6570writterPath\u90e8\u4f4dExcel\u683c\u5f0f\u7684\u6587\u4ef6\uff01");
		}
		mType = config.getString("type");
		if (mType == null || "".equals(mType)) {
			throw new Exception("\u53c2\u6570type\u4e0d\u80fd\u4e3a\u7a7a");
		}

		JSONArray emptyTitles = config.getJSONArray("checkEmptyTitles");
		if (emptyTitles == null) {
			mCheckEmptyTitles = new JSONArray();
		} else {
			mCheckEmptyTitles = emptyTitles;
		}

		String codePath = config.getString("codePath");
		if (codePath == null || "".equals(codePath)) {
			throw new Exception("\u53c2\u6570codePath\u4e0d\u80fd\u4e3a\u7a7a");
		}
		if (!codePath.endsWith(".xls") && !codePath.endsWith(".xlsx")) {
			throw new Exception("\u53c2\u6570rulePath\u90e8\u4f4dExcel\u683c\u5f0f\u7684\u6587\u4ef6\uff01");
		}
		initCodeTitles(codePath);
		mCenters = new ArrayList<>();
		mList = new ArrayList<>();
		if (mCodes == null || mCodes.size() == 0) {
			return;
		}
		mRowTitles.add("\u5165\u9662RID\u6570");
		mRowTitles.add("\u51fa\u9662RID\u6570");
		mRowTitles.add("PID\u8ba1\u6570");
		mRowTitles.add("\u5b9e\u4f53\u6570");
		for (int i = 0; i < mCheckEmptyTitles.size(); i++) {
			mRowTitles.add(mCheckEmptyTitles.getString(i));
		}
		mRowTitles.addAll(mCodes);
		mRowTitles.add("\u5408\u8ba1");

		File file = new File(path);
		if (!file.exists()) {
			throw new Exception("\u6587\u4ef6\u6216\u6587\u4ef6\u5939\u4e0d\u5b58\u5728");
		}
		System.out.println("\u5f00\u59cb\u7edf\u8ba1:");
		File[] files = null;
		if (file.isDirectory()) {
			files = file.listFiles();
		} else {
			files = new File[] { file };
		}
		mFileCount = files.length;

		JSONObject datas = new JSONObject();
		for (File f : files) {
			if (f.isFile()) {
				mCount++;
				JSONObject obj = loadData(f);
				if (obj != null) {
					datas.put(obj.getString("\u4e2d\u5fc3"), obj);
				}
			}
		}

		System.out.println("---\u7edf\u8ba1\u7ed3\u675f---");
		mCount = 0;
		mReaded = 0;
		if (datas.size() > 0) {
			setExcelData(datas);
		}
		saveExcel();
	}

	private void initCodeTitles(String rulePath) {
		mCodes = new ArrayList<>();
		mCheckTitleJson = new JSONObject();
		System.out.println("\u52a0\u8f7d\u4ee3\u7801\u89c4\u5219\u6587\u4ef6");
		File file = new File(rulePath);
		if (!file.exists() || !file.isFile()) {
			return;
		}
		Workbook workbook = null;
		try {
			workbook = StreamingReader.builder().rowCacheSize(1500).open(file);
		} catch (Exception e) {
			System.out.println("\u8bfb\u53d6excel\u9519\u8bef:" + rulePath);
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
			System.out.println("\u8bfb\u53d6excel\u9519\u8bef:" + fileName);
			return null;
		}
		Sheet sheet = workbook.getSheetAt(0);
		System.out.println("\u7edf\u8ba1\u6587\u4ef6:" + fileName);
		mReaded = 0;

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
					} else if ("\u4e2d\u5fc3".equals(title)) {
						centerIndex = i;
					} else if ("\u8bb0\u5f55\u7c7b\u578b".equals(title)) {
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
			System.out.println("\u6ca1\u6709\u627e\u5230\u4e2d\u5fc3");
			return null;
		}
		String center = null;
		JSONObject json = new JSONObject();
		json.put("\u5165\u9662\u8bb0\u5f55", new JSONObject());
		json.put("\u51fa\u9662\u8bb0\u5f55", new JSONObject());
		JSONObject pidObject = new JSONObject();

		while (rowIterator.hasNext()) {
			Row row = rowIterator.next();
			if (center == null && row.getCell(centerIndex) != null) {
				Cell centerCell = row.getCell(centerIndex);
				center = centerCell.getStringCellValue();
				// 中心重名时依次加1, 2, ...
				for (int index = 1; mCenters.indexOf(center) != -1; index++) {
					center = centerCell.getStringCellValue() + index;
				}
				json.put("\u4e2d\u5fc3", center);
				mCenters.add(center);
			}

			if (typeIndex != -1) {
				Cell typeCell = row.getCell(typeIndex);
				if (typeCell == null) {
					continue;
				}
				String type = typeCell.getStringCellValue();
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
		json.put("\u5b9e\u4f53\u6570", mReaded);
		json.put("PID\u8ba1\u6570", pidObject.keySet().size());
		json.put("\u5165\u9662RID\u6570", json.getJSONObject("\u5165\u9662\u8bb0\u5f55").size());
		json.put("\u51fa\u9662RID\u6570", json.getJSONObject("\u51fa\u9662\u8bb0\u5f55").size());
		json.remove("\u5165\u9662\u8bb0\u5f55");
		json.remove("\u51fa\u9662\u8bb0\u5f55");

		int count = 0;
		for (int i = 0; i < mCodes.size(); i++) {
			int c = json.getIntValue(mCodes.get(i));
			count += c;
		}
		json.put("\u5408\u8ba1", count);

		if (center == null) {
			String[] arys = fileName.split("-");
			if (arys.length < 2) {
				center = "\u672a\u627e\u5230\u4e2d\u5fc3" + mCount;
			} else {
				center = fileName.split("-")[1];
			}

			json.put("\u4e2d\u5fc3", center);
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

	private JSONObject createRow(String key, JSONObject datas) {
		JSONObject obj = new JSONObject();
		obj.put("\u7edf\u8ba1", key);
		int count = 0;
		for (String center : mCenters) {
			JSONObject json = datas.getJSONObject(center);
			int c = json.getIntValue(key);
			obj.put(center, c);
			count += c;
		}
		obj.put("\u5408\u8ba1", count);
		return obj;
	}

	private void saveExcel() {
		System.out.println("\u5f00\u59cb\u4fdd\u5b58...");
		if (mList.size() == 0) {
			System.out.println("\u6ca1\u6709\u53ef\u5199\u5165\u7684\u6570\u636e...");
			return;
		}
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
			System.out.println("===\u4fdd\u5b58\u7ed3\u675f===");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private SXSSFWorkbook createWorkBook() {
		int rowIndex = 0;
		SXSSFWorkbook wbs = new SXSSFWorkbook(100);
		SXSSFSheet sheet = wbs.createSheet("\u5de5\u4f5c\u8868\u4e00");
		SXSSFRow row = sheet.createRow(rowIndex);
		XSSFCellStyle style = (XSSFCellStyle) wbs.createCellStyle();
		// 居中对齐
		style.setAlignment(XSSFCellStyle.ALIGN_CENTER);
		ArrayList<String> heads = new ArrayList<>(mCenters);
		heads.add(0, "\u7edf\u8ba1");
		heads.add("\u5408\u8ba1");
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
