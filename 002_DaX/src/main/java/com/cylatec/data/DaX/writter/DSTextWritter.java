/*
 * Writes routed document data to a comma-delimited text file, one line per document. The
 * constructor resolves the output name, creates its directory, deletes any old file and fixes the
 * column titles from "headings" plus any "dynheadings". Without headings, the titles are gathered
 * from router target paths during the first document. writeAtomData collects the current
 * document's values into rowData, and onOneDocTransComplete writes the optional title line once
 * and then the row in title order.
 */
package com.cylatec.data.DaX.writter;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.path.JsonDocUtil;
import com.cylatec.data.DaX.path.Router;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

import org.apache.commons.io.FileUtils;

public class DSTextWritter implements DSWritter, IDynamicHeading {
	private TextWritter writter;
	private String filename;
	/**
	 * Set when the first document completes; after that, titles no longer grow from router paths.
	 */
	private boolean createHeader = false;
	private JSONObject rowData = null;
	private ArrayList<String> titles = new ArrayList<String>();
	/**
	 * True when the config supplied headings; it fixes the title list and decides whether rowData
	 * is cleared or dropped after each row.
	 */
	private boolean setHeading =false;
	/**
	 * titles 动态表头中，需要动态表头中的标题偏移量
	 */
	private int dynamicHeadingOffset =-1;
	private boolean withTitle = false;

	public DSTextWritter(JSONObject config) throws Exception {
		filename = config.getString("filename");
		filename=JsonDocUtil.replaceWithFilenamePlaceHolder(filename, config);
		// The stamp has minute resolution, so two runs in the same minute resolve to the same
		// name, and the later run deletes and rewrites the earlier file.
		String currentDateTime = new SimpleDateFormat("yyyyMMddHHmm").format(new Date());
		filename = filename.replace(DSExcelWritter.DATETIME_PLACEHOLDER, currentDateTime);

		if (filename.lastIndexOf('/') > 0) {
			String dir = filename.substring(0, filename.lastIndexOf('/'));
			if (!new File(dir).exists()) {
				try {
					FileUtils.forceMkdir(new File(dir));
				} catch (Exception e) {
					throw new RuntimeException("无法创建目录: " + dir, e);
				}
			}
		}

		withTitle = config.getBooleanValue("with_title");

		File file = new File(filename);
		if (file.exists()) {
			file.delete();
		}
		writter = new TextWritter(filename, ",");
		JSONArray headingArr = config.getJSONArray("headings");
		if (headingArr != null && headingArr.size() > 0) {
			setHeading=true;
			for (int i = 0; i < headingArr.size(); i++) {
				titles.add(headingArr.getString(i));
			}
			if(config.containsKey("dynheadings")){
				ArrayList<String> extras = DSExcelWritter.findDynamicHeadings(config.getJSONObject("dynheadings"));
				// For example, 3 headings plus 2 dynamic ones give offset 3 and 5 titles; without
				// dynheadings it stays -1.
				dynamicHeadingOffset = titles.size();
				titles.addAll(extras);
			}
		}
	}

	@Override
	public void writeAtomData(Hashtable<String, Object> keys, Object data, Router router) {
		try {
			
			if(!createHeader) {
				if(titles.size() == 0 && router.getExtra() == null) {
					throw new RuntimeException("excel作为writter时必须提供extra.int_param1, 表示列序号!");
				}
				// Without configured headings, each atom call of the first document adds its
				// target path as a title; later documents are written only under those titles.
				if(!setHeading){
					titles.add(router.getToPath().toString());
				}
			} 
			if(data!=null) {
				// A JSONObject becomes the whole row, while other values are stored as text under
				// the target path.
				if (data instanceof JSONObject) {
					rowData = (JSONObject)data;
				} else {
					if(rowData == null) rowData = new JSONObject();
					rowData.put(router.getToPath().toString(),data.toString());
				}
			}

		} catch(Exception e) {e.printStackTrace();}
	}

	@Override
	public void onOneDocTransComplete(Hashtable<String, Object> keys, Router router) {
		try {
			if(!createHeader) {
				createHeader=true;
				if(withTitle){
					for (int i = 0; i < titles.size(); i++) {
						writter.write(titles.get(i));
					}
					writter.endRecord();
				}
			}
			if(rowData != null && rowData.size() > 0) {
				// Missing keys are written empty, and every cell, the last included, is followed
				// by the delimiter, so titles [a,b] with row {b:2} give the line ",2,".
				for (int i = 0; i < titles.size(); i++) {
					Object object=rowData.get(titles.get(i));
					writter.write(object==null?"":object.toString());
				}
				writter.endRecord();
			}
			if(!setHeading && rowData != null)
			rowData.clear(); // clear and reuse
			if(setHeading) rowData = null; // 每个文档从新的一行开始(rowData可能就是路由来的文档, 不能clear)
		}catch(IOException ex) {ex.printStackTrace();}
	}

	@Override
	public void onAllComplete() {
		try {if(writter != null) {writter.close(); writter = null;}} //关闭时才写出缓冲的尾部, 写失败时任务要报错
		catch(IOException ex) {throw new RuntimeException("写入文本文件失败: " + filename, ex);}
	}

	@Override
	public void close() {
		// Unlike onAllComplete, any error while closing is ignored here.
		try {if(writter != null) {writter.close(); writter = null;}} catch(Exception ex) {}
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
			results[i]=titles.get(i);
		}
		return results;
	}

	@Override
	public int getDynamicHeadingOffset() {
		
		return dynamicHeadingOffset;
	}
}
