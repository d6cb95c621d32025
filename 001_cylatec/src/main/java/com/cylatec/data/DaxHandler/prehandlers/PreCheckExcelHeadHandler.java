package com.cylatec.data.DaxHandler.prehandlers;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.preprocess.AbsPreprocessHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

public class PreCheckExcelHeadHandler extends AbsPreprocessHandler {
	private String mTypeName;

	JSONObject mHeadJson = null;

	@Override
	public void initialize() {
		if (mTypeName != null) {
		}
	}

	@Override
	public void setParams(JSONObject params) throws Exception {
		super.setParams(params);
		mTypeName = params.getString("typeName");
	}

	/**
	 * Maps each table name to its expected column titles, taken from every preloaded dataset. Each
	 * row gives "表名称" and the columns "列1" to "列49", and blank columns are skipped rather than
	 * ending the scan. A later row with the same table name replaces the earlier list.
	 */
	private void initHeadDes() {
		mHeadJson = new JSONObject();
		Iterator<String> iter = this.preLoadedDatas.keySet().iterator();
		while (iter.hasNext()) {
			String key = iter.next();
			ArrayList<JSONObject> jsons = this.preLoadedDatas.get(key).getData();
			for (JSONObject json : jsons) {
				String tableName = json.getString("表名称");
				if (tableName == null || "".equals(tableName)) {
					// 找不到对应表名称 表民错误
					continue;
				}
				JSONArray array = new JSONArray();
				for (int i = 1; i < 50; i++) {
					String colName = json.getString("列" + i);
					if (colName == null || "".equals(colName)) {
						// 找不到对应 字段应描述错误
						continue;
					}
					array.add(colName);
				}
				mHeadJson.put(tableName, array);
			}
		}
	}

	@Override
	public JSONObject preprocess(JSONObject object) {
		// The header map is built on the first record, once preLoadedDatas is present. While
		// preLoadedDatas is null, every record only logs the missing-description entry.
		if (mHeadJson == null && preLoadedDatas != null) {
			initHeadDes();
		}

		if (mHeadJson == null) {
			// 表头说明文件缺失
			JSONObject titleCheck = craateLogJson("", "", "", "表头说明文件异常，无法正确读出");
			writeLog(titleCheck);
			return null;
		}

		String path = object.getString("path");
		if (path == null || "".equals(path)) {
			return null;
		}

		File root = new File(path);

		// With typeName set, the path is checked against that type's titles whatever the folder is
		// called. Otherwise the folder name chooses the title list.
		if (mTypeName != null) {
			// 需要根据类型检查文件
			justCheckFile(root);
			return null;
		}

		// 需要 文件夹和文件对应检查
		JSONObject oneLog = craateLogJson("", "", "", "");
		writeLog(oneLog);

		String folderName = root.getName();
		if (!root.isDirectory()) {
			JSONObject log = craateLogJson(folderName, "", "", "不是文件夹");
			writeLog(log);
			return null;
		}

		JSONObject folderLog = craateLogJson(folderName, "", "", "");
		JSONArray titles = getTitleByTypeName(folderName, folderLog);
		if (titles == null) {
			return null;
		}
		
		writeLog(folderLog);

		// Files are collected recursively, so nested subfolders are checked against the same title
		// list as the top folder.
		if (root.listFiles().length > 0) {
			ArrayList<File> fileArray = new ArrayList<>();
			getFilesByFolder(root, fileArray);

			// 检查文件夹下的每一个文件
			for (int i = 0; i < fileArray.size(); i++) {
				File file = fileArray.get(i);
				checkFile(file, titles);
			}
		}

		return null;
	}

	private JSONArray getTitleByTypeName(String folderName, JSONObject folderLog) {
		String typeName = folderName;
		// "表" is appended when absent, e.g. folder "用户" looks up "用户表", while "用户表" is used as is.
		// A failed lookup is logged here, so callers only need to return on null.
		if (folderName.indexOf("表") < 0) {
			typeName += "表";
		}
		JSONArray titles = mHeadJson.getJSONArray(typeName);

		if (titles == null) {
			folderLog.put("result", "没有对应的表头说明数据");
			writeLog(folderLog);
		}
		return titles;
	}

	/**
	 * 检查文件
	 * 
	 * @param file
	 * @param relTitles
	 */
	private void checkFile(File file, JSONArray relTitles) {
		// 判断是否是Excel 文件
		String name = file.getName();

		if (!name.endsWith("xlsx") && !name.endsWith(".xls")) {
			// 不是Excel 文件
			JSONObject titleCheck = craateLogJson("", name, "", "不是Excel文件");
			writeLog(titleCheck);
		} else {
			// 检查表头
			JSONObject titleJson = getExcelHead(file);
			if (titleJson == null) {
				// 表头读不出, 已在getExcelHead中记录
				return;
			}
			// Null means every expected title is present. "无异常" is logged only in type mode, so
			// folder mode logs problems only.
			JSONArray titleCheckArray = checkExcelHead(titleJson, relTitles);
			if (titleCheckArray == null) {
				if (mTypeName != null) {
					JSONObject titleCheck = craateLogJson("", name, "", "无异常");
					writeLog(titleCheck);
				}
			} else {
				// Only the first missing-title entry of a file carries the file name, and the
				// entries that follow read as belonging to it.
				boolean isFirst = true;
				for (int j = 0; j < titleCheckArray.size(); j++) {
					JSONObject titleCheck = craateLogJson("", "", "", "");
					if (isFirst) {
						isFirst = false;
						titleCheck.put("fileName", name);
					}
					JSONObject js =titleCheckArray.getJSONObject(j);
					titleCheck.put("title", js.getString("title"));
					titleCheck.put("result", js.getString("result"));
					writeLog(titleCheck);
				}
			}
		}
	}

	/**
	 * 创建一条日志记录
	 * 
	 * @param folderName
	 * @param fileName
	 * @param title
	 * @param result
	 */
	private JSONObject craateLogJson(String folderName, String fileName, String title, String result) {
		JSONObject log = new JSONObject();
		log.put("folderName", folderName);
		log.put("fileName", fileName);
		log.put("title", title);
		log.put("result", result);
		return log;
	}

	/**
	 * 写入错误日志
	 * 
	 * @param log
	 */
	private void writeLog(JSONObject log) {
		// Each log entry is written and completed as its own document.
		this.logDsWritter.writeAtomData(null, log);
		this.logDsWritter.onOneDocTransComplete(null, null);
	}

	private void getFilesByFolder(File folder, ArrayList<File> fileArray) {
		File[] files = folder.listFiles();
		for (File f : files) {
			if (f.isDirectory()) {
				getFilesByFolder(f, fileArray);
			} else {
				fileArray.add(f);
			}
		}
	}

	private JSONObject getExcelHead(File excelFile) {
		// Only the first row of the first sheet is read, as the header row. Titles are trimmed and
		// stored with value 1. Any exception, including a non-string header cell, is logged with
		// the file name and gives null.
		try (Workbook wbs = WorkbookFactory.create(excelFile, null, true)) {
			Sheet firstSheet = wbs.getSheetAt(0);
			Row rowTitles = firstSheet.getRow(0);
			int lastTitleNum = rowTitles.getLastCellNum();
			int firstTitleNum = rowTitles.getFirstCellNum();
			JSONObject titles = new JSONObject();
			// getLastCellNum is one past the last cell, so the final index returns null and is
			// skipped by the check below.
			for (int i = firstTitleNum; i <= lastTitleNum; i++) {
				if (rowTitles.getCell(i) == null) {
					// 如果第一行列号查找到空，有可能是有些列编了号 是没有意义的，则跳过，查找后面的数据
					continue;
				}
				if (rowTitles.getCell(i).getCellType() == Cell.CELL_TYPE_STRING) {
					String title = rowTitles.getCell(i).getStringCellValue().trim();
					titles.put(title, 1);
				} else {
					throw new RuntimeException("Unsupported cell type, 第一行表头只允许字符串!");
				}
			}
			return titles;
		} catch (Exception e) {
			e.printStackTrace();
			writeLog(craateLogJson("", excelFile.getName(), "", e.getMessage()));
		}
		return null;
	}

	private JSONArray checkExcelHead(JSONObject headJson, JSONArray relTitles) {
		JSONArray missingTitles = new JSONArray();
		for (int i = 0; i < relTitles.size(); i++) {
			String title = relTitles.getString(i);
			// getIntValue gives 0 for an absent title, so any expected title not found exactly in
			// the trimmed header row is reported as "不存在".
			int value = headJson.getIntValue(title);
			if (value != 1) {
				JSONObject obj = new JSONObject();
				obj.put("title", title);
				obj.put("result", "不存在");
				missingTitles.add(obj);
			}
		}

		if (missingTitles.size() > 0) {
			return missingTitles;
		} else
			return null;
	}

	private void checkFiles(ArrayList<File> fileArray, JSONArray relTitles) {
		// 检查文件夹下的每一个文件
		for (int i = 0; i < fileArray.size(); i++) {
			File file = fileArray.get(i);
			checkFile(file, relTitles);
		}
	}

	/**
	 * 根据指定类型，检查该类型在指定文件夹或文件下的数据格式
	 * 
	 * @param root
	 */
	private void justCheckFile(File root) {
		String fileName = root.getName();
		JSONObject titleCheck = craateLogJson("", fileName, "", "");
		JSONArray relTitles = getTitleByTypeName(mTypeName, titleCheck);
		if(relTitles==null) {
			return;
		}
		if (root.isDirectory() && root.listFiles().length > 0) {
			ArrayList<File> fileArray = new ArrayList<>();
			getFilesByFolder(root, fileArray);
			checkFiles(fileArray, relTitles);
		} else {
			checkFile(root, relTitles);
		}
	}

}
