/*
 * Turns routed documents into rows of a GBK-encoded CSV file, one row per document. Column titles
 * come from the configured headings plus any dynamic headings. When no headings are configured,
 * they come from the target path of each route seen before the first row is written. writeAtomData
 * gathers values into a JSON row keyed by title. On its first call, onOneDocTransComplete writes
 * the title line, and on every call it writes the row's values in title order.
 */
package com.cylatec.data.DaX.writter;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.csvreader.CsvWriter;
import com.cylatec.data.DaX.path.JsonDocUtil;
import com.cylatec.data.DaX.path.Router;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

import org.apache.commons.io.FileUtils;

public class DSCsvWritter implements DSWritter,IDynamicHeading {
	private CsvWriter writter;
	private String filename;
	private boolean createHeader = false;
	private JSONObject rowData = null;
	private ArrayList<String> titles = new ArrayList<String>();

	private boolean setHeading = false;

	/**
	 * Index in titles where the dynamic headings begin; for example, 3 fixed headings put the
	 * first dynamic one at 3. It stays -1 without dynheadings.
	 */
	private int dynamicHeadingOffset = -1;

	public DSCsvWritter(JSONObject config) throws Exception {
		// 构造参数filename 文件名 extra 不需要
		filename =  config.getString("filename");
		filename = JsonDocUtil.replaceWithFilenamePlaceHolder(filename, config);
		String currentDateTime = new SimpleDateFormat("yyyyMMddHHmm").format(new Date());
		filename = filename.replace(DSExcelWritter.DATETIME_PLACEHOLDER, currentDateTime);
		
		// A separator at index 0 is not counted, so a root-level path such as /a.csv creates no
		// directory.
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
		
		File file = new File(filename);
		if (file.exists()) {
			file.delete();
		}
		writter = new CsvWriter(filename, ',', Charset.forName("GBK"));
		
		JSONArray headingArr = config.getJSONArray("headings");
		if (headingArr != null && headingArr.size() > 0) {
			setHeading = true;
			for (int i = 0; i < headingArr.size(); i++) {
				titles.add(headingArr.getString(i));
			}
			if (config.containsKey("dynheadings")) {
				ArrayList<String> extras = DSExcelWritter.findDynamicHeadings(config.getJSONObject("dynheadings"));
				dynamicHeadingOffset = titles.size();
				titles.addAll(extras);
			}
		}
	}

	@Override
	public void writeAtomData(Hashtable<String, Object> keys, Object data, Router router) {
		try {
			if (createHeader == false) {
				// 在genFromRouter时创建列名信息
				if (titles.size()==0 && router.getExtra()==null) {
					throw new RuntimeException("excel作为writter时必须提供extra.int_param1, 表示列序号!");
				}
				// Without configured headings, every route seen before the title line is written
				// adds its target path as a title, so the first document fixes the column set.
				if (setHeading==false) {
					titles.add(router.getToPath().toString());
				}
			}
			// 在writeAtom时创建行信息
			if (data != null) {
				// A JSONObject replaces the whole row, and its keys are matched against titles.
				// Any other value is stored as a string under the route's target path.
				if (data instanceof JSONObject) {
					rowData = (JSONObject) data;
				} else {
					if (rowData == null)
						rowData = new JSONObject();
					rowData.put(router.getToPath().toString(), data.toString());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onOneDocTransComplete(Hashtable<String, Object> keys, Router router) {
		try {
			if (createHeader == false) {
				createHeader = true;
				for (int i = 0; i < titles.size(); i++) {
					writter.write(titles.get(i));
				}
				writter.endRecord();
			}
			// Cells are looked up by title, so a missing key becomes an empty field and a key with
			// no title is dropped.
			if (rowData != null && rowData.size() > 0) {
				for (int i = 0; i < titles.size(); i++) {
					Object object = rowData.get(titles.get(i));
					writter.write(object == null ? "" : object.toString());
				}
				writter.endRecord();
			}
			if (setHeading == false && rowData != null) {
				rowData.clear();
			}
			if (setHeading) {
				rowData = null; // 每个文档从新的一行开始(rowData可能就是路由来的文档, 不能clear)
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onAllComplete() {
	}

	@Override
	public void close() {
		try {
			if (writter != null) {
				writter.close();
				writter = null;
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void initialize() {
	}
	
	@Override
    public Object getConnection() {
        return null;
    }

	@Override
	public String[] getHeadings() {
		String[] results = new String[titles.size()];
		for (int i = 0; i < results.length; i++) {
			results[i] = titles.get(i);
		}
		return results;
	}

	@Override
	public int getDynamicHeadingOffset() {
		return this.dynamicHeadingOffset;
	}
}
