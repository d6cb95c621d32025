/*
 * Looks up reference data for a diagnosis name by its "原抓取诊断名称" field and uses only the first
 * matching document. A "/" source (half- or full-width) yields no entry, so checkInDB returns 0.
 * Otherwise it yields one entry with the ICD-10 codes, the HT code and the standard name.
 */
package com.cylatec.data.DaxHandler.check.rule;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.client.MongoCursor;

import org.bson.Document;

public class CheckRuleDiagnose extends CheckRuleDB {

	@Override
	protected JSONArray findDataFromDB(String key) {
		JSONArray iatc = new JSONArray();
		Document document = new Document();
		document.append("原抓取诊断名称", key);

		MongoCursor<Document> docs = mMGDBConnection.getDbCollection().find(document).iterator();
		if (docs.hasNext()) {
			Document doc = docs.next();

			String name = doc.getString("原抓取诊断ICD-10出处");
			if (name != null && ("/".equals(name) || "／".equals(name))) {
				return iatc;
			}

			JSONObject json = new JSONObject();
			json.put("诊断名称", key);
			json.put("ICD-10主码", doc.getString("原抓取诊断ICD-10主码"));
			json.put("ICD-10副码", doc.getString("原抓取诊断ICD-10副码"));
			json.put("HT编码", doc.getString("原抓取诊断HT码"));
			json.put("标准诊断名", doc.getString("原抓取诊断标准诊断名"));

			iatc.add(json);
		}
		return iatc;
	}

}
