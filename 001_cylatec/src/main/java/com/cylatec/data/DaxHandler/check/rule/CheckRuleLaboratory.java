/*
 * Derives extra laboratory fields both on the record being checked and on every record fetched for
 * grouping, then runs the inherited rule checks. The result type is 定性 when the text reads as a
 * qualitative sign and 定量 otherwise. The abnormality class comes from a mapping loaded from the
 * resource "/datas/化验异常" on the first checkData. findDataFromDB maps a raw test name to its
 * standard name.
 */
package com.cylatec.data.DaxHandler.check.rule;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.client.MongoCursor;
import com.cylatec.data.DaX.utils.FileHelper;
import com.cylatec.data.DaxHandler.check.CheckData;
import com.cylatec.data.DaxHandler.tools.HQTools;

import java.io.InputStream;
import java.util.Iterator;
import java.util.regex.Pattern;

import org.bson.Document;

public class CheckRuleLaboratory extends CheckRuleDB {

	@Override
	protected void fullObject(JSONObject object) {
		String value = object.getString("化验结果");
		if (value != null) {
			String type = "定量";
			String v = getDX(value);
			if (v != null) {
				type = "定性";
				value = v;
			}
			object.put("化验结果类型", type);
			object.put("化验结果算值", value);
		}

		String yiChange = object.getString("化验异常");
		object.put("化验异常类", getYCType(yiChange));
	}

	@Override
	public void checkData(JSONObject object) {
		// The mapping must be loaded before fullObject and super.checkData run, because database
		// records fetched during grouping also pass through getYCType.
		if (mAbnormalMapping == null) {
			InputStream is = CheckData.class.getResourceAsStream("/datas/化验异常");
			String str = FileHelper.readFile(is);
			mAbnormalMapping = JSONObject.parseObject(str);
			if (mAbnormalMapping == null) {
				mAbnormalMapping = new JSONObject();
			}
		}

		fullObject(object);

		super.checkData(object);
	}

	/**
	 * After HQTools.full2Half, "++" or "±" gives 阳 and "阴性" gives 阴. A bare "-" gives 阴, but a
	 * digit-dash-digit range such as "3-5" gives null, so the value stays 定量.
	 */
	private String getDX(String value) {
		String v = HQTools.full2Half(value);
		if (v.contains("阳") || v.contains("±") || v.contains("+")) {
			return "阳";
		}
		if (v.contains("阴") && !v.contains("阳")) {
			return "阴";
		}

		if (v.contains("-") && !v.contains("+")) {
			Pattern pattern = Pattern.compile("\\d-\\d");
			if (!pattern.matcher(v).find()) {
				return "阴";
			}

		}
		return null;
	}

	/**
	 * An unstated value gives 未提及. Otherwise the result is the first mapping key whose array holds
	 * the exact value, and no match gives 其他.
	 */
	private String getYCType(String value) {

		if (HQTools.isNoSay(value)) {
			return "未提及";
		}

		Iterator<String> keys = mAbnormalMapping.keySet().iterator();
		while (keys.hasNext()) {
			String type = keys.next();
			JSONArray arry = mAbnormalMapping.getJSONArray(type);
			if (arry == null) {
				continue;
			}
			for (int i = 0; i < arry.size(); i++) {
				if (value.equals(arry.getString(i))) {
					return type;
				}
			}
		}

		return "其他";
	}

	private JSONObject mAbnormalMapping;

	@Override
	protected JSONArray findDataFromDB(String key) {
		JSONArray array = new JSONArray();
		Document document = new Document();
		document.append("原抓取化验名称", key);

		// Only the first matching document is used; a "/" source returns an empty array, so
		// checkInDB reports 0.
		MongoCursor<Document> docs = mMGDBConnection.getDbCollection().find(document).iterator();
		if (docs.hasNext()) {
			Document doc = docs.next();

			String name = doc.getString("V1-WS/T102-1998编码出处");
			if (name != null && ("/".equals(name) || "／".equals(name))) {
				return array;
			}

			JSONObject json = new JSONObject();
			json.put("化验名称", key);
			json.put("标准化验名", doc.getString("标准化验名"));
			array.add(json);
		}
		return array;
	}

}
