/*
 * Builds, in the constructor, an in-memory list of timeline rows from the two directories named
 * under config "target": "check" and "feedback". Each row is a JSON object with stage, category,
 * file, start and end columns, and a file row takes its file's last-modified time as the end time.
 * Check files are sorted into four buckets by name suffix before they are appended, while feedback
 * files are appended folder by folder. After construction, nextDocument hands the rows out in
 * order until none remain.
 */
package com.cylatec.data.DaX.reader;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DSTimeAxisReader extends AbsDSReader {
	
	SimpleDateFormat mFormatter = null;
	private JSONArray mArray = null;
	private int mIndex = 0;
	
	public DSTimeAxisReader(JSONObject config) throws Exception {
		super(config);
		mArray = new JSONArray();
		mFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		loadTarget(config);
	}

	
	private void loadTarget(JSONObject config) throws Exception {
		
		JSONObject target = config.getJSONObject("target");
		if(target == null) {
			throw new Exception("target参数为要打印清洗时间轴的目录，不能为空");
		}
		
		String checkPath = target.getString("check");
		String feedback = target.getString("feedback");
		if(checkPath == null || feedback==null) {
			throw new Exception("target下找不到'check'或'feedback'参数");
		}
		
		// mArray is reset and then filled in a fixed order: two header rows, all check rows, then
		// all feedback rows.
		mArray = new JSONArray();
		mArray.add(cerateLineData("结构化","","","",""));
		mArray.add(cerateLineData("准备数据","","","",""));
		
		loadCheck(checkPath);
		loadFeedback(feedback);		
		
	}
	
	
	/**
	 * Looks one level into subfolders, and files lying directly in checkPath get an empty
	 * category. Rows are copied into mArray as a side effect, so loadTarget does not use the
	 * returned buckets.
	 */
	private JSONArray loadCheck(String checkPath) throws Exception {
		
		File folder = new File(checkPath);
		
		// A File built from a path is never null, so only isDirectory decides, and a missing path
		// reaches the throw below.
		if(folder != null && folder.isDirectory()) {
			
			JSONArray array = createCheckArray();
			File[] files = folder.listFiles();
			
			if(files != null ) {				
				for(File file : files) {						
			    	if(file.isDirectory()) {			    		
			    		String folderName = file.getName();			    		
			    		File[] fs = file.listFiles();			    		
			    		for(File f : fs) {
			    			if(f.isFile()) {			    				
			    				checkType(folderName,f,array);
			    			}
			    		}			    		
			    	}
			    	else {
			    		checkType("",file,array);
			    	}
				}
			}
			// Buckets are flushed in order 0 to 3, each starting with its heading row. Within a
			// bucket, a category equal to the previous row's is blanked so it shows once. For
			// example, the heading "" followed by files in "A", "A", "B" comes out as "", "A", "",
			// "B".
			for(int i = 0 ;i< array.size(); i++) {				
				JSONArray tys = array.getJSONArray(i);
				String foldName = "";
				for(int j = 0; j< tys.size(); j++) {
					JSONObject json = tys.getJSONObject(j);
					String fdn = json.getString("类别");
					if(!foldName.equals(fdn)) {
						foldName = fdn;
					}
					else {
						json.put("类别", "");						
					}
					
					mArray.add(tys.getJSONObject(j));
				}				
			}
			return array;
		}
		
		throw new Exception("参数'check'文件夹不存在");
	
	}
	
	/**
	 * Chooses the bucket by a case-sensitive name suffix: "Q.xlsx" goes to 1, "C.xlsx" to 2,
	 * "X.xlsx" to 3, and any other name to 0, which is the export heading. For example,
	 * "reportQ.xlsx" lands in bucket 1.
	 */
	private void checkType(String folderName,File file,JSONArray array) {
		
		String name = file.getName();
		int index = 0;
		if(name.endsWith("Q.xlsx")) {
			index = 1;
		}
		else if(name.endsWith("C.xlsx")) {
			index = 2;
		}
		else if(name.endsWith("X.xlsx")) {
			index = 3;			
		}
		
		String dateString = mFormatter.format(new Date(file.lastModified()));
		
		array.getJSONArray(index).add(cerateLineData("",folderName,name,"",dateString));		
	}
	
	
	/**
	 * Feedback rows go straight into mArray: each subfolder adds a stage row carrying its name,
	 * followed by one row per file inside it. Plain files at the top level are skipped, and the
	 * returned bucket array holds only its headings.
	 */
	private JSONArray loadFeedback(String path) throws Exception {
		
		File folder = new File(path);
		
		if(folder != null && folder.isDirectory()) {
			
			JSONArray array = createCheckArray();
			File[] files = folder.listFiles();
			
			if(files != null ) {				
				for(File file : files) {						
			    	if(file.isDirectory()) {			    		
			    		String folderName = file.getName();
			    		mArray.add(cerateLineData(folderName,"","","",""));
			    		
			    		File[] fs = file.listFiles();			    		
			    		for(File f : fs) {
			    			if(f.isFile()) {
			    				String endTime = mFormatter.format(new Date(f.lastModified()));			    				
			    				mArray.add(cerateLineData("","",f.getName(),"",endTime));
			    			}
			    		}			    		
			    	}			    	

				}
			}
			
			return array;
		}
		
		throw new Exception("参数'feedback'文件夹不存在");
	
	}
	
	
	
	

	@Override
	public JSONObject nextDocument() throws Exception {
		
		// Returns null once every row has been handed out, and mIndex is never reset.
		if(mIndex>= mArray.size()) {
			return null;
		}
		JSONObject obj = mArray.getJSONObject(mIndex);
		mIndex++;
		return obj;
		
	}

	@Override
	public long getTotalCount() {
		return mArray.size();
	}

	@Override
	public long getReadCount() {
		// Returns the full row count, the same as getTotalCount, however many rows nextDocument
		// has returned.
		return mArray.size();
	}

	@Override
	public void verifyConfig(JSONObject configRoot) {
	}

	@Override
	public boolean isDBTask() {
		return false;
	}

	@Override
	public void close() {
		
	}

	@Override
	public Object getConnection() {
		return null;
	}
	
	private JSONObject cerateLineData(String type,String folder,String file,String start,String end) {
		
		JSONObject obj = new JSONObject();
		obj.put("流程阶段", type);
		obj.put("类别", folder);
		obj.put("文件", file);
		obj.put("开始时间", start);
		obj.put("结束时间", end);
		return obj;
		
	}
	
	
	/**
	 * Four buckets in the index order checkType uses, each seeded with its stage heading row.
	 */
	private JSONArray createCheckArray(){
		
		JSONArray array = new JSONArray();
		
		array.add(new JSONArray());
		array.add(new JSONArray());
		array.add(new JSONArray());
		array.add(new JSONArray());
		
		array.getJSONArray(0).add(cerateLineData("导出表格","","","",""));
		array.getJSONArray(1).add(cerateLineData("检查_Q","","","",""));
		array.getJSONArray(2).add(cerateLineData("检查_C","","","",""));
		array.getJSONArray(3).add(cerateLineData("检查_X","","","",""));
		
		return array;
		
	}

}
