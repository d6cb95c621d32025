/*
 * Writes routed documents as spreadsheet rows through OneExcelCopy objects. It can split output
 * into one file per value of a slice column and zip those files together at the end. Cells of each
 * document collect in currentRowData and move to preRowData when the document completes. The
 * buffered row is written only when the next document finishes, so its slice value can be compared
 * with the next row's before the current copy is closed and another opened. onAllComplete flushes
 * the last row, completes the copy and any pipe writer, then zips the slices.
 */
package com.cylatec.data.DaX.writter;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.client.MongoCursor;
import com.cylatec.data.DaX.path.JsonDocUtil;
import com.cylatec.data.DaX.path.Router;
import com.cylatec.data.DaX.reader.DSMongoReader;
import com.cylatec.data.DaX.reader.DSReaderFactory;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.apache.commons.io.FileUtils;

public class DSExcelWritter implements DSWritter, IDynamicHeading {
	// 维护一个OneExcelCopy做写入对象，按sliceKey切分。
	private String sliceKey = null;
	private String filename;
	private String password;
	private OneExcelCopy currentCopy;
	/**
	 * Position of the slice column within a row's cell list. It is taken from the first route
	 * whose target path has a section named sliceKey, and is -1 until found.
	 */
	private int sliceIndex = -1;
	/**
	 * Handed to every OneExcelCopy, and read by zipToOneFile as the list of files to archive.
	 */
	private ArrayList<String> outFilenames = new ArrayList<>();
	private OneRowData currentRowData = new OneRowData();
	private OneRowData preRowData = new OneRowData();
	private int fileCount = 0;
	private String[] headings = null;
	private DSWritter pipeWritter;
	private String pipeMode;

	private int dynamicHeadingOffset = -1;

	public static final String DATETIME_PLACEHOLDER = "{{DATETIME}}";
	private String currentDateTime = null;
	public DSExcelWritter(JSONObject config,DSWritter pipeWritter) throws Exception {
		currentDateTime = new SimpleDateFormat("yyyyMMddHHmm").format(new Date());
		filename =  config.getString("filename");
		filename = JsonDocUtil.replaceWithFilenamePlaceHolder(filename, config);
		password = config.getString("password");
		sliceKey = config.getString("slice_key");
		if (password != null) {
			password = password.trim();
			if (password.length() == 0)
				password = null;
		}
		// A missing or blank password falls back to a fixed default, so password is never null
		// afterwards and slice archives are always encrypted.
		if (password == null) {
			password = "<ZIP_PASSWORD>";
		}
		if (sliceKey != null) {
			if (filename.endsWith(".zip")) {
				filename = filename.replace(".zip", ".xlsx");
			}
		}
		// With slicing, the output moves into a folder named after the file: out/report.xlsx
		// becomes out/report/report.xlsx, and the archive later lands at out/report/report.zip.
		if (sliceKey != null && filename.lastIndexOf('/') > 0) {
			String purefilename = filename.substring(filename.lastIndexOf('/') + 1);
			filename = filename.replace(purefilename,
					purefilename.substring(0, purefilename.lastIndexOf('.')) + "/" + purefilename);
		}

		filename = filename.replace(DATETIME_PLACEHOLDER, currentDateTime);
		
		if(filename.lastIndexOf('/')>0) {
			String dir = filename.substring(0,filename.lastIndexOf('/'));
			if(new File(dir).exists() == false) {
				try {
					FileUtils.forceMkdir(new File(dir));
				}catch (Exception e) {
					throw new RuntimeException("无法创建目录: " + dir, e);
				}
			}
		}
		
		
		JSONArray headingArr = config.getJSONArray("headings");
		if (headingArr != null) {
			headings = new String[headingArr.size()];
			for (int i = 0; i < headings.length; i++) {
				headings[i] = headingArr.getString(i);
			}
			if (config.containsKey("dynheadings")) {
				ArrayList<String> extras = findDynamicHeadings(config.getJSONObject("dynheadings"));
				String[] buf = new String[headings.length + extras.size()];
				System.arraycopy(headings, 0, buf, 0, headings.length);
				int cnt = 0;
				// Dynamic headings are appended after the fixed ones, so the offset equals the
				// number of fixed headings.
				dynamicHeadingOffset = headings.length;
				for (int i = headings.length; i < buf.length; i++) {
					buf[i] = extras.get(cnt++);
				}
				headings = buf;
			}
			
			// An empty headings list counts as none, so writeAtomData then requires a router.
			if(headings.length==0) {
				headings = null;
			}
		}
		
		setPipeWritter(pipeWritter, config.getString("pipe_mode"));
		currentCopy = new OneExcelCopy(password, filename, outFilenames, fileCount++, headings,pipeWritter,config.getString("pipe_mode"));
	}

	/**
	 * Reads the distinct string values at distinct_path from the configured reader's MongoDB
	 * collection and returns them sorted ascending, for use as extra headings. The cursor and
	 * reader are closed after all values are read.
	 */
	static ArrayList<String> findDynamicHeadings(JSONObject config) throws Exception {
		JSONObject readerCfg = config.getJSONObject("reader");
		if (readerCfg == null) {
			throw new RuntimeException("dynheadings必须提供查询数据源reader!");
		}

		if (readerCfg.getString("source_type") == null || !readerCfg.getString("source_type").equals("mongodb")) {
			throw new RuntimeException("dynheadings目前支持mongodb！" + config.getString("source_type"));
		}

		ArrayList<String> result = new ArrayList<>();

		if (!config.containsKey("distinct_path")) {
			throw new RuntimeException("dynheadings必须提供distinct_path!");
		}
		if (readerCfg.getString("source_type").equals("mongodb")) {
			DSMongoReader reader = (DSMongoReader) (DSReaderFactory.createDSReader(readerCfg));
			String distinct_path = config.getString("distinct_path");
			MongoCursor<String> cursor = reader.getDbConnection().getDbCollection().distinct(distinct_path,
					String.class).iterator();
			String value;
			while (cursor.hasNext()) {
				value = cursor.next();
				result.add(value);
			}

			result.sort(new Comparator<String>() {
				@Override
				public int compare(String o1, String o2) {
					return o1.compareTo(o2);
				}
			});

			cursor.close();
			reader.close();
		}

		return result;
	}

	public String getFileName() {
		return filename;
	}

	@Override
	public void writeAtomData(Hashtable<String, Object> keys, Object data, Router router) {
		if (router == null && headings == null) {
			throw new RuntimeException("如果没有router，则必须提供headings！");
		}

		// The slice column is searched for on each call until it is found, then stays fixed for
		// the run. The index is the position this cell is about to take in the row.
		if (sliceKey != null && sliceIndex == -1) {
			for (int i = 0; i < router.getToPath().getSections().size(); i++) {
				String colName = router.getToPath().getSections().get(i).getName();
				if (colName.equals(sliceKey)) {
					sliceIndex = currentRowData.cells.size(); //cells按路由顺序存放, 不按列序号
					break;
				}
			}
		}
		currentRowData.cells.add(new OneCellData(keys, data, router));
	}

	@Override
	public String[] getHeadings() {
		return this.headings;
	}

	@Override
	public int getDynamicHeadingOffset() {
		return this.dynamicHeadingOffset;
	}

	@Override
	public void onOneDocTransComplete(Hashtable<String, Object> keys, Router router) {
		// 如果换行了，则需要切分当前数据行
		if (preRowData.cells.size() > 0) {
			// The keys and router handed on belong to the document just completed, while the cells
			// written are the previous document's.
			writeOneLine(preRowData,keys, router);

			boolean switchSlice = false;
			if (sliceIndex != -1) {
				// String.valueOf makes a null slice value compare as the text null. For example, a
				// change from A to B closes the copy holding the A rows, including the row just
				// written.
				String preKey = String.valueOf(preRowData.cells.get(sliceIndex).data);
				String currentKey = String.valueOf(currentRowData.cells.get(sliceIndex).data);
				if (!preKey.equals(currentKey)) {
					switchSlice = true;
				}
			}
			if (switchSlice) {
				// 完成当前切片文件的写入
				String sliceKey = String.valueOf(preRowData.cells.get(sliceIndex).data);
				currentCopy.setCurrentSliceKey(sliceKey);
				currentCopy.onAllComplete();
				// fileCount numbers each new copy; this copy receives the current row when the
				// next document completes.
				currentCopy = new OneExcelCopy(password, filename, outFilenames, fileCount++, headings,pipeWritter,pipeMode);
			}
			preRowData.cells.clear();
		}

		// addAll copies the cell references, so clearing currentRowData leaves the buffered row
		// intact.
		preRowData.cells.addAll(currentRowData.cells);
		currentRowData.cells.clear();
	}

	private void writeOneLine(OneRowData oneRowData,Hashtable<String, Object> keys, Router router) {
		if (oneRowData.cells.size() == 0)
			return;
		int rowSize = oneRowData.cells.size();
		if (rowSize > 0) {
			for (int i = 0; i < rowSize; i++) {
				OneCellData oneCellData = oneRowData.cells.get(i);
				currentCopy.writeAtomData(oneCellData.keys, oneCellData.data, oneCellData.router);
			}
		}
		currentCopy.onOneDocTransComplete(keys,router);
	}

	@Override
	public void onAllComplete() {
		// 完成当前切片文件的写入
		writeOneLine(preRowData,null, null);
		// writeOneLine does not clear preRowData, so the last row's slice value is still available
		// to name the final copy.
		if (sliceIndex != -1) currentCopy.setCurrentSliceKey(String.valueOf(preRowData.cells.get(sliceIndex).data));
		currentCopy.onAllComplete();
		if (pipeWritter != null) pipeWritter.onAllComplete();
		if (sliceKey != null) {
			try { zipToOneFile(); } catch (Exception e) { throw new RuntimeException("压缩切片文件失败: " + filename, e); }
		}
	}

	/**
	 * Packs every file in outFilenames into one zip beside them, using deflate compression,
	 * AES-256 encryption and UTF-8 entry names. It replaces any earlier archive and then deletes
	 * the slice files.
	 */
	private void zipToOneFile() throws Exception {
		String zipFilename = filename.replace(".xlsx", ".zip");
		if (new File(zipFilename).exists()) {
			FileUtils.forceDelete(new File(zipFilename));
		}
		ZipFile zipFile = new ZipFile(zipFilename);
		zipFile.setFileNameCharset("UTF-8");
		ArrayList<File> filesToAdd = new ArrayList<>();
		for (int i = 0; i < outFilenames.size(); i++) {
			filesToAdd.add(new File(outFilenames.get(i)));
		}

		ZipParameters parameters = new ZipParameters();
		parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE); // set compression method to deflate compression
		if (password != null) {
			parameters.setEncryptFiles(true);
			parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
			parameters.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);
			parameters.setPassword(password);
		}
		zipFile.addFiles(filesToAdd, parameters);

		for (int i = 0; i < outFilenames.size(); i++) {
			FileUtils.deleteQuietly(new File(outFilenames.get(i)));
		}
	}

	/**
	 * There is nothing to release here; files are completed in onAllComplete.
	 */
	@Override
	public void close() {
	}

	@Override
	public void initialize() {
		
	}
	
	@Override
    public Object getConnection() {
        return null;
    }

	public void setPipeWritter(DSWritter pipeWritter,String strPipeMode) {
		this.pipeWritter = pipeWritter;
		this.pipeMode = strPipeMode;
	}

}
