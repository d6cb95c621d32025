/*
 * Command-line entry point with two modes. With two or more arguments, it copies each document's
 * current OID into OID_OLD wherever that field is absent. With one argument, it runs the workbook
 * and database OID migration from version 2.12 to the newest version on the named folder. With no
 * arguments it does nothing. Run the copy first, because the migration finds documents by OID_OLD.
 */
package com.cylatec.data.DaxHandler.prehandlers.oid;

import com.mongodb.Block;
import com.mongodb.client.MongoCollection;
import com.cylatec.data.DaX.MongodbClient;

import org.bson.Document;

public class Update {

    public static void main(String[] args) {
        try {
            if (args.length > 1) {
                MongodbClient updateM = new MongodbClient("QDC数据存储_测试2", "db_user", "QDI诊断", "YOUR_DB_PASSWORD",
                        ExcelOIDBatchUpdate.URL2);
                final MongoCollection<Document> updateDb = updateM.getCollection("QDI诊断");
                // The filter {OID_OLD: {$exists: false}} selects only documents not yet processed,
                // so running it again skips them.
                Document document = new Document("$exists", false);
                updateDb.find(new Document("OID_OLD", document)).forEach(new Block<Document>() {
                    @Override
                    public void apply(final Document doc) {
                        Document up = new Document("OID_OLD", doc.get("OID"));
                        // Each fetched document is used as its own filter, so it is updated only
                        // if it is unchanged since it was read.
                        updateDb.updateOne(doc, new Document("$set", up));
                    }
                });

                updateM.closeClient();
            } else if (args.length == 1) {
                new ExcelOIDBatchUpdate(args[0], "OID", "2.12", null, "提取_诊断");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
