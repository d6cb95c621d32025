/*
 * Base for tools that turn a spreadsheet into one JSONObject and write it out, along with a report
 * of blank or repeated rows. A caller sets the three paths, then start or getJsonData runs the
 * steps in order. They load the workbook, pass it to the subclass's excel2Json, close it, and save
 * both files. checkCode fills the report buffer, setList flattens nested objects into a row list,
 * and getToolByType picks a subclass from a type string.
 */
package com.cylatec.data.DaxHandler.tools;

import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.utils.FileHelper;
import com.cylatec.data.DaX.utils.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * 部位，症状用到的公共类
 */
public abstract class TranExcel2Json {

    protected String mExcelPath;
    protected String mJsonPath;
    protected String mRepeatPath;
    protected JSONObject mJson;
    /**
     * Report text gathered by checkCode and written by saveFiles. This class only appends to it,
     * so an instance reused for a second run keeps its earlier messages.
     */
    protected StringBuffer mRepeatSB = new StringBuffer();

    public void setPath(String excelPath, String jsonPath, String repeatPath){
        mExcelPath = excelPath;
        mJsonPath = jsonPath;
        mRepeatPath = repeatPath;
    }

    public abstract JSONObject excel2Json(Workbook wbs);

    public TranExcel2Json() {

    }

    public void start(){
        Log.i("开始转换...");

        getJsonData();
        // getJsonData has already written the files by this point; a null result only skips the
        // closing log line.
        if (mJson == null){
            return;
        }

        Log.i("end");
    }

    public JSONObject getJsonData(){
        Workbook wbs = loadExcelFile();
        // When loading fails nothing is converted and neither file is written.
        if (wbs == null)
            return null;

        mJson = excel2Json(wbs);

        try {
            wbs.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        saveFiles();
        return mJson;
    }

    public abstract ArrayList<JSONObject> getDBList(JSONObject json);

    /**
     * Adds one entry per key of array, with title, "word" and "type" set, then copies that key's
     * nested fields into it as strings. A nested field named like those three overwrites it. A
     * null or empty array adds nothing.
     */
    protected void setList(String type, String title, JSONObject array, ArrayList<JSONObject> list){
        if(array == null || array.isEmpty())
            return;

        Set<String> keys = array.keySet();
        Iterator<String> iterator = keys.iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            JSONObject json = new JSONObject();
            json.put(title, key);
            json.put("word", key);
            json.put("type", type);
            list.add(json);

            JSONObject data = array.getJSONObject(key);
            if (data == null || data.isEmpty())
                continue;

            Set<String> ks = data.keySet();
            Iterator<String> it = ks.iterator();
            while (it.hasNext()) {
                String k = it.next();
                json.put(k, data.getString(k));
            }
        }
    }

    private Workbook loadExcelFile() {
        Log.i("开始加载excel文件...");

        File excelFile = new File(mExcelPath);
        if (!excelFile.exists() || excelFile.isDirectory()) {
            Log.i("文件 "+ mExcelPath +" 不存在!");
            return null;
        }
        if(!mExcelPath.endsWith(".xlsx") && !mExcelPath.endsWith(".xls")){
            Log.i("文件 "+ mExcelPath +" 不是excel文件!");
            return null;
        }
        Workbook wbs = null;
        try {
            wbs = WorkbookFactory.create(excelFile);
        } catch (Exception e) {
            Log.w("加载excel文件出错！！！");
            e.printStackTrace();
        }
        return wbs;
    }

    /**
     * A row with all three values empty returns null silently. An empty key, or an empty code and
     * HTCode together, is reported and returns null. A key already in json is reported as a
     * repeat. Otherwise the object holds code, which is "" when only HTCode is given, plus HTCode
     * when it is non-empty.
     */
    protected JSONObject checkCode(JSONObject json, String key, String code, String HTCode, int sheetIndex, int line){
        if ("".equals(key) || ("".equals(code) && "".equals(HTCode))){
            if ("".equals(key) && "".equals(code) && "".equals(HTCode)){
                return null;
            }
            String message = "中心词或编码为空，sheetIndex:" + sheetIndex + " ,line:" + line + " ,中心词:" + key + " ,编码:" + code + " ,HT编码" + HTCode;
            mRepeatSB.append(message + "\n");
            System.out.println(message);
            return null;
        }

        JSONObject temp = json.getJSONObject(key);
        if (temp != null){
            String message = "重复: " + key + " sheetIndex:" + sheetIndex + " ,line:" + line;
            mRepeatSB.append(message + "\n");
            System.out.println(message);
            return null;
        }
        JSONObject object = new JSONObject();
        object.put("code",code);
        //HT编码为空串时不保存
        if (!"".equals(HTCode)){
            object.put("HTCode",HTCode);
        }
        return object;
    }

    private void saveFiles(){
        // Each file is written only when its path is set. An empty result or report is replaced by
        // a placeholder sentence.
        if (mJsonPath != null){
            String context = null;
            if (mJson == null || mJson.isEmpty()){
                context = "没有要保存的数据";
            }else {
                context = mJson.toString();
            }
            saveFile(context, mJsonPath);
        }

        if (mRepeatPath != null){
            String context = null;
            if ("".equals(mRepeatSB.toString())){
                context = "没有为空或重复的数据";
            }else {
                context = mRepeatSB.toString();
            }
            saveFile(context, mRepeatPath);
        }

    }

    private void saveFile(String fileContent, String path){
        FileHelper.WriteStrng2File(fileContent, path, "utf-8");
    }

    /**
     * Only "部位" and "症状" map to a tool; any other type string throws.
     */
    public static TranExcel2Json getToolByType(String type) throws Exception {
        if ("部位".equals(type)){
            return new TranPartExcel2Json();
        }
        if ("症状".equals(type)){
            return new TranSymptomExcel2Json();
        }
        throw new Exception("没有 " + type +" 类型的工具");
    }

    public static void main(String[] args){
        TranExcel2Json tool = null;
        String ePath = "/Users/someuser/Downloads/症状编码/症状编码0122.xlsx";
        String jPath = "/Users/someuser/Downloads/症状编码/zz.json";
        String rPath = "/Users/someuser/Downloads/症状编码/症状错误数据.txt";

        // Runs the symptom tool end to end, converting the workbook and then writing the JSON and
        // the error report.
        tool = new TranSymptomExcel2Json();
        tool.setPath(ePath, jPath, rPath);

        tool.start();
    }
}
