/*
 * Writes the "PID" of each non-empty record into a file named by "exportName", one per line, and
 * returns null for every record. The file is opened in setParams, which creates any missing parent
 * directories, and is closed once all documents have been read. setParams must therefore run
 * before the first record.
 */
package com.cylatec.data.DaxHandler.prehandlers;

import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.preprocess.AbsPreprocessHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class PreExcportFileHandler extends AbsPreprocessHandler {
    private FileOutputStream mFOS;
    @Override
    public void initialize() {

    }

    @Override
    public void setParams(JSONObject params) throws Exception {
        super.setParams(params);
        String exportName = params.getString("exportName");
        if (exportName == null){
            throw new Exception("参数exportName不能为空");
        }
        mFOS = createOutput(exportName);
        if (mFOS == null){
            throw new Exception("创建输出文件异常");
        }
    }

    @Override
    public JSONObject preprocess(JSONObject object) {

        if (object == null || object.isEmpty()){
            return null;
        }

        String pid = object.getString("PID");

        if (pid == null){
            // A record without a PID only prints a console message, and no line is written.
            System.out.println("没有pid");
        }else try {
            // getBytes uses the platform's default charset.
            mFOS.write((pid + "\n").getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public void onAllDocumentReadComplete() {
        super.onAllDocumentReadComplete();
        try {
            mFOS.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * FileOutputStream without append truncates an existing file. Returns null when the file can't
     * be opened, and setParams turns that into an exception.
     */
    private FileOutputStream createOutput(String path){
        File file = new File(path);
        File parentFile = file.getParentFile();
        if (parentFile != null && !parentFile.exists()) parentFile.mkdirs();
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return fos;
    }
}
