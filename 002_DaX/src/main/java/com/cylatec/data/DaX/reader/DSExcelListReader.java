/*
 * Merges many .xlsx files into one stream of documents. The constructor turns each entry of
 * filename_list into one config per workbook, where an entry is a file or a directory searched
 * recursively, and then ranks the configs by file-name prefix. nextDocument takes configs from the
 * front one at a time, builds a streaming reader through DSReaderFactory, drains it, closes it and
 * moves on, so only one workbook is open at a time.
 */
package com.cylatec.data.DaX.reader;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;

public class DSExcelListReader extends AbsDSReader{

    /**
     * Holds the configs not yet opened. Each workbook's entry is removed from the front when it is
     * opened, so after construction this list only shrinks.
     */
    private ArrayList<JSONObject> excelReaders;
    private DSExcelReader2 currentReader;
    private int readCount = 0;
    private int totalCount = 0;

    public DSExcelListReader(JSONObject config){
        super(config);
        excelReaders = new ArrayList<JSONObject>();
        currentReader = null;
        if(config.containsKey("filename")) {
            throw new RuntimeException("excel_list必须提供一个数组文件名!");
        }
        if(!config.containsKey("filename_list")) {
            throw new RuntimeException("excel_list必须提供一个数组文件名!");
        }
        JSONArray filelist = config.getJSONArray("filename_list");
        JSONObject oneConfig;
        String fileordir;
        ArrayList<String> files;

        for(int i = 0; i < filelist.size(); i++){
            // Serializing and then reparsing makes a deep copy, so the puts below never reach the
            // caller's config.
            oneConfig = JSONObject.parseObject(config.clone().toJSONString());
            fileordir = filelist.getString(i);
            files = getFileList(fileordir, new ArrayList<String>());
            for(int j = 0; j < files.size(); j++) {
                oneConfig.put("filename", files.get(j));
                oneConfig.put("source_type", "excelS");
                // oneConfig is reused and overwritten for every file in this entry, so each file
                // gets its own reparsed snapshot.
                excelReaders.add(JSONObject.parseObject(oneConfig.toJSONString()));
            }
        }
        sortFilelist(excelReaders);
    }

    private void sortFilelist(ArrayList<JSONObject> excelReaders) {
        // ArrayList.sort is stable, so files of equal rank keep the order in which getFileList
        // found them. Only the text after the last '/' is checked: the first prefix ranks 1, the
        // second ranks 2 and all other names rank 100. For example, ranks 100 and 1 give +99,
        // which moves the rank-1 file ahead.
        excelReaders.sort(new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject o1, JSONObject o2) {
                String filename1 = o1.getString("filename");
                String filename2 = o2.getString("filename");
                int idx1 = filename1.lastIndexOf('/');
                int idx2 = filename2.lastIndexOf('/');
                if(idx1 >= 0) {
                    filename1 = filename1.substring(idx1 + 1, filename1.length());
                }
                if(idx2 >= 0) {
                    filename2 = filename2.substring(idx2 + 1, filename2.length());
                }
                int type1 = 100;
                if(filename1.startsWith("QDO记录时间戳")) {
                    type1 = 1;
                }else if(filename1.startsWith("QDO出生年")) {
                        type1 = 2;
                }
                int type2 = 100;
                if(filename2.startsWith("QDO记录时间戳")) {
                    type2 = 1;
                }else if(filename2.startsWith("QDO出生年")) {
                    type2 = 2;
                }
                return type1 - type2;
            }
        });
    }

    /**
     * Appends to the list it was given and returns it. A plain file must end in .xlsx or an
     * exception is thrown. A directory is walked recursively, and any non-.xlsx files in it are
     * skipped. A path that is neither adds nothing, because listFiles returns null.
     */
    public ArrayList<String>  getFileList(String strPath, ArrayList<String> filelist) {
        if(new File(strPath).isFile()){
            if (!strPath.endsWith(".xlsx")) {
                throw new RuntimeException("filename_list里或对应目录里的文件必须是.xlsx文件!");
            }
            filelist.add(strPath);
            return filelist;
        }

        File dir = new File(strPath);
        File[] files = dir.listFiles(); // 该文件目录下文件全部放入数组
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                String fileName = files[i].getName();
                if (files[i].isDirectory()) { // 判断是文件还是文件夹
                    getFileList(files[i].getAbsolutePath(), filelist); // 递归读取子目录
                } else if (fileName.endsWith(".xlsx")) { // 判断文件名是否以.xlsx结尾
                    String strFileName = files[i].getAbsolutePath();
                    filelist.add(strFileName);
                }
            }

        }
        return filelist;
    }

    @Override
    public JSONObject nextDocument() throws Exception {
        if(currentReader == null && excelReaders.size() > 0){
            JSONObject oneConfig = excelReaders.remove(0);
            // The cast expects the factory to build a DSExcelReader2 for source_type excelS, which
            // the constructor set on each entry.
            DSExcelReader2 excelReader = (DSExcelReader2)DSReaderFactory.createDSReader(oneConfig);
            // DSExcelReader2.getTotalCount always returns -1, so the total is 0 before the first
            // file opens, becomes -1 once it does, and then stays -1.
            totalCount = (totalCount == -1 || excelReader.getTotalCount() == -1) ? -1 : totalCount + (int) excelReader.getTotalCount(); //有一个文件总数不明(-1), 总数就不明
            currentReader = excelReader;
        }

        if(currentReader == null) return null;
        JSONObject nextDoc = currentReader.nextDocument();
        if(nextDoc == null){
            currentReader.close();
            currentReader = null;
            // The drained reader is closed before recursing. The recursive call either opens the
            // next file or returns null once none remain.
            return nextDocument();
        }
        return nextDoc;
    }

    @Override
    public long getTotalCount() {
        return totalCount;
    }

    @Override
    public long getReadCount() {
        return readCount;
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
}
