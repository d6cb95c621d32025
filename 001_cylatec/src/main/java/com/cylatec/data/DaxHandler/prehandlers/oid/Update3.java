/*
 * Writes admission and discharge dates from a spreadsheet into the target records collection,
 * matching each row's RID against __id and storing its trimmed 入院日期 and 出院日期 cells under extend.
 * Rows with both dates empty are skipped.
 */
package com.cylatec.data.DaxHandler.prehandlers.oid;

import com.alibaba.fastjson.JSONObject;
import com.mongodb.client.MongoCollection;
import com.cylatec.data.DaX.MongodbClient;
import com.cylatec.data.DaX.reader.DSExcelReader2;

import org.bson.Document;

public class Update3 {
	public static void main(String[] args) {
		try {
			JSONObject config = new JSONObject();
			config.put("filename", "/Users/someuser/Downloads/仁济西院无出入院日期的病历201703041302_toUpdateDDSTASKS.xlsx");
			DSExcelReader2 reader = new DSExcelReader2(config);
			
			JSONObject obj = null;
			MongodbClient clientUpdate = new MongodbClient("ddstasks", "tasker", "records", "<TASKER_PASSWORD>",
					"203.0.113.1:3717");
			
			MongoCollection<Document> recordsUpdate = clientUpdate.getCollection("records");
			
			// nextDocument returning null ends the loop.
			while( ( obj = reader.nextDocument()) != null ) {
				String rid = obj.getString("RID"); 
				String ry_date = obj.getString("入院日期");
				if(ry_date != null) {
					ry_date = ry_date.trim();
				}
				String cy_date = obj.getString("出院日期");
				if(cy_date != null) {
					cy_date = cy_date.trim();
				}
				
				if((ry_date == null || ry_date.equals("")) && (cy_date == null || cy_date.equals(""))) {
					continue;
				}

				System.out.println(rid + " " + ry_date + "  " + cy_date);
				Document extend = new Document();
				
				if(ry_date != null && !ry_date.equals("")) {
					// Dotted paths $set only these subfields and leave the rest of extend in
					// place, unlike Update2, which replaces extend whole; an empty date is left
					// out, so an existing value stays.
					extend.append("extend.入院时间", ry_date);
				}
				if(cy_date != null && !cy_date.equals("")) {
					extend.append("extend.出院时间", cy_date);
				}
				recordsUpdate.updateMany(new Document("__id", rid), new Document("$set", extend));
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
