/*
 * Runs a PreGenOIDHandler over every document of a collection and saves what it reads back to disk
 * through FileHelper.SaveObject. getAllOID saves and returns the OID values in scan order, read
 * from each parsed document after preprocess; getAllOIDEP saves maps between OIDE and OID in both
 * directions.
 */
package com.cylatec.data.DaxHandler.prehandlers.oid;

import com.alibaba.fastjson.JSONObject;
import com.mongodb.Block;
import com.mongodb.client.MongoCollection;
import com.cylatec.data.DaX.utils.FileHelper;
import com.cylatec.data.DaxHandler.prehandlers.PreGenOIDHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.bson.Document;

public class Utils {
	
	/**
	 * Shared progress counter for both scans; it is never reset, so numbering continues across
	 * calls.
	 */
	static int count = 0;
	public static ArrayList<String> getAllOID(MongoCollection<Document> collection, final PreGenOIDHandler handler, File saveFile) {
		final ArrayList<String> oids = new ArrayList<>(); 

		Document document = new Document();
		document.append("_id.recordid", "1df249a0cc6e65b9bd59948eccd0bd7f");
		document.append("value.实体.诊断", "积液");
		// oids must be final to be used inside the anonymous Block; a document without OID adds
		// null.
		collection.find().forEach(new Block<Document>() {
			@Override
			public void apply(Document t) {
				System.out.println(++count + "    totalMemory  "+String.format("%dm", Runtime.getRuntime().totalMemory()/1024/1024));
				JSONObject object = JSONObject.parseObject(t.toJson()); 
				handler.preprocess(object);
				String oid = object.getString("OID");
				oids.add(oid);
			}
		});
		FileHelper.SaveObject(oids, saveFile);
		return oids; 
	}
	
	public static void getAllOIDEP(MongoCollection<Document> collection, final PreGenOIDHandler handler ) {
		final HashMap<String, String> map = new HashMap<>(); 
		final HashMap<String, String> map2 = new HashMap<>(); 
		Document document = new Document();
		document.append("_id.recordid", "1df249a0cc6e65b9bd59948eccd0bd7f");
		document.append("value.实体.诊断", "积液");
		collection.find().forEach(new Block<Document>() {
			@Override
			public void apply(Document t) {
				System.out.println(++count + "    totalMemory  "+String.format("%dm", Runtime.getRuntime().totalMemory()/1024/1024));
				JSONObject object = JSONObject.parseObject(t.toJson()); 
				handler.preprocess(object);
				// A duplicate OIDE or OID makes the later document overwrite the earlier entry, so
				// the two printed sizes can differ.
				map.put(object.getString("OIDE"), object.getString("OID"));
				map2.put(object.getString("OID"), object.getString("OIDE"));
				
			}
		});
		FileHelper.SaveObject(map, new File("./temp/212map1.o"));
		FileHelper.SaveObject(map2, new File("./temp/212map2.o"));
		System.out.println(map.size());
		System.out.println(map2.size());
	}
}
