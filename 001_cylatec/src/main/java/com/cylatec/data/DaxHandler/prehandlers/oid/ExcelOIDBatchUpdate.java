/*
 * Migrates OIDs in a folder of xlsx workbooks and in a database collection, using a saved map from
 * old OIDs to new ones. The constructor does all the work, in order: it checks the arguments,
 * renames the folder to a "_back" copy, and loads every workbook from that copy into memory. It
 * then applies each map entry to every workbook and to the matching database documents. Finally it
 * writes the workbooks back under the original folder path and closes both clients.
 */
package com.cylatec.data.DaxHandler.prehandlers.oid;

import com.alibaba.fastjson.JSONObject;
import com.mongodb.client.MongoCollection;
import com.cylatec.data.DaX.MongodbClient;
import com.cylatec.data.DaX.utils.FileHelper;
import com.cylatec.data.DaxHandler.prehandlers.PreGenOIDHandler;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.bson.Document;

public class ExcelOIDBatchUpdate {
    @SuppressWarnings("unused")
    private final String URL1 = "10.27.229.210:37017";
    public static final String URL2 = "mongo-rds.example:3717";
    private MongodbClient client = null;
    private ArrayList<ExcelOIDUpdate> batch;
    private int count = 0;

    /**
     * Throws if fromVersion or dbName is null. A null toVersion becomes the newest registered
     * generator version.
     */
    public ExcelOIDBatchUpdate(String excelPath, String OIDColuem, String fromVersion, String toVersion, String dbName)
            throws Exception {

        if (fromVersion == null) {
            throw new RuntimeException("没有指定要转换的版本");
        }
        if (dbName == null) {
            throw new RuntimeException("dbName 不能为空");
        }
        if (toVersion == null) {
            toVersion = OIDGenerator.getLastVersion();
        }
        File dir = new File(excelPath);
        // The absolute path is taken before the rename, so it still names the original folder that
        // the output goes into.
        String filePath = dir.getAbsolutePath();
        if (!dir.exists() || !dir.isDirectory()) {
            throw new RuntimeException(excelPath + "不是一个文件夹");
        }
        // originals are moved aside; updated files are written back into the original folder
        File back = new File(excelPath + "_back");
        // The rename fails, and the run stops, if a "_back" folder is already present, for example
        // from an earlier run.
        if (!dir.renameTo(back)) {
            throw new RuntimeException(excelPath + "不能改名为" + back.getPath());
        }

        dir = back;

        PreGenOIDHandler preFromGenOIDHandler = new PreGenOIDHandler(OIDGenerator.getGenerator(fromVersion));
        PreGenOIDHandler preToGenOIDHandler = new PreGenOIDHandler(OIDGenerator.getGenerator(toVersion));
        this.batch = new ArrayList<ExcelOIDUpdate>();
        File[] files = dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                String name = pathname.getName();
                // Names starting with "~" are skipped, which drops Excel's lock files. Only names
                // ending in "xlsx" are kept.
                if (!name.startsWith("~") && name.endsWith("xlsx")) {
                    return true;
                }
                return false;
            }
        });
        JSONObject params = new JSONObject();
        params.put("rtype_path", "value.record.recordType");
        params.put("anchor_path", "value.实体.段落标题");
        params.put("cspos_path", "value.实体");
        params.put("rid_path", "value.record.recordid");
        params.put("otype1_path", "value.实体.时间");
        preFromGenOIDHandler.setParams(params);
        preToGenOIDHandler.setParams(params);

        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            // Each workbook is read from the "_back" copy, and its output path is the same file
            // name under the original folder.
            batch.add(new ExcelOIDUpdate(file.getAbsolutePath(), filePath + "/" + file.getName(), OIDColuem));
        }

        this.client = new MongodbClient("protest", "db_user", "提取_诊断", "YOUR_DB_PASSWORD", "10.27.229.210:37017");
        MongodbClient qdiClient = new MongodbClient("QDC数据存储_测试2", "db_user", "QDI诊断", "YOUR_DB_PASSWORD", URL2);
        final MongoCollection<Document> updateDb = qdiClient.getCollection("QDI诊断");

        MongoCollection<Document> dc = this.client.getCollection(dbName);
        dc.find();

        int count2 = 0;

        // The serialized map is keyed by old OID. Its values lack the "v2_" prefix, which is added
        // below to match the prefix OIDGenerator215 writes.
        HashMap<String, String> oidMap = (HashMap<String, String>) FileHelper.GetObject(new File("./212to215map.o"));
        System.out.println(oidMap.size() + "----");
        Iterator<String> kIterator = oidMap.keySet().iterator();
        while (kIterator.hasNext()) {
            String oldOID = kIterator.next();
            String newOID = "v2_" + oidMap.get(oldOID);

            // Every map entry scans every row of every loaded workbook, so the work grows as
            // entries times rows.
            for (ExcelOIDUpdate update : batch) {
                update.update(oldOID, newOID);
            }
            Document document = new Document("OID", newOID);
            document.append("OID_UPDATE", true);
            // Matches documents by OID_OLD, which the backfill in Update.main fills in. Documents
            // without it are not touched. Matches get the new OID and an OID_UPDATE flag.
            updateDb.updateMany(new Document().append("OID_OLD", oldOID), new Document("$set", document));
            System.out.println(count2++);

        }

        // Files are written only after all map entries have been applied in memory.
        for (ExcelOIDUpdate update : batch) {
            update.write();
        }

        qdiClient.closeClient();

        this.client.closeClient();

    }

}
