/*
 * Leaf node for one extracted entity, such as a medication or lab result, attached under the
 * sentence containing its start position. Its hash covers only the document fields whose names are
 * listed in merkle_keys.json. That list is loaded once at class initialisation from the working
 * directory. If the file is missing or unparseable, class loading fails and the leaf is unusable.
 */
package com.cylatec.merkle;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Set;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.bson.Document;

public class MerkleLeaf extends MerkleNode{

	public static final String TYPE_YONGYAO = "用药";
	public static final String TYPE_HUAYAN = "化验";
	public static final String TYPE_GONGNENGMIAOSHU = "功能描述";
	public static final String TYPE_JIBENXINXI = "基本信息";
	public static final String TYPE_ZHENGZHUANG = "症状";
	public static final String TYPE_ZHENDUAN = "诊断";
	
	/**
	 * Field names that take part in a leaf's hash, in file order.
	 */
	private static ArrayList<String> ckeys = new ArrayList<>();
	
	static {
		// Throwing in a static initializer makes the first use of the class fail with
		// ExceptionInInitializerError.
		File file = new File("./merkle_keys.json");
		if(!file.exists()) {
			throw new RuntimeException("merkle_keys.json 文件不存在");
		}
		try {
			JSONArray keys = JSONArray.parseArray(FileUtils.readFileToString(file));
			if(keys != null && keys.size() > 0) {
				for(int j = 0; j < keys.size(); j++) {
					ckeys.add(keys.getString(j));
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Reads the key type + "开始位置" as a string and parses it. A missing key, a non-string value or
	 * a non-numeric value all yield 0. For type 用药 and a value "12", it returns 12.
	 */
	public static int getEntityPosition(String type, Document doc) {
		try {
			String key = type + "开始位置";
			if(!doc.containsKey(key)) {
				return 0;
			}
			return Integer.parseInt(doc.getString(key));
		}catch(Exception e) {
			return 0;
		}
	}
	
	private String type;
	
	private Document document;
	
	private int startPosition;
	
	private int index;
	
	public MerkleLeaf(int index, String recordId, String type, int position, Document doc) {
		this.startPosition = position;
		this.recordId = recordId;
		this.type = type;
		this.index = index;
		document = doc;
	}

	@Override
	public void createChildren() {
	}

	@Override
	protected String getHashCode() {
		// Values are joined in the document's key order, not the order in merkle_keys.json. Listed
		// fields a="x" and b="y" hash "x_y". A listed field holding null throws
		// NullPointerException.
		Set<String> keys = document.keySet();
		String toHash = "";
		for(String key: keys) {
			if(ckeys.contains(key)) {
				if(toHash == "") {
					toHash = document.get(key).toString();
				}else {
					toHash += "_" + document.get(key).toString();
				}
			}
		}
		return hashCode(toHash);
	}
	
	@Override
	public JSONObject getMerkleTree() {
		JSONObject object  = new JSONObject();
		object.put("hashCode", getHashCode());
		object.put("position", startPosition);
		object.put("type", type);
		object.put("index", index);
		return object;
	}

	@Override
	public String toString() {
		// MD5 of the whole document's JSON, unlike getHashCode, which uses only the listed fields.
		return DigestUtils.md5Hex(document.toJson().getBytes());
	}
	
}
