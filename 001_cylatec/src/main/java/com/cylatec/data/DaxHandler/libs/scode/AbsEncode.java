package com.cylatec.data.DaxHandler.libs.scode;

import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.utils.FileHelper;
import com.mongodb.client.MongoCursor;

import org.bson.Document;

/**
 * 编码基类: mJson为编码字典, 由initCode从类路径文件读取或由setCode传入
 */
public abstract class AbsEncode {

	/**
	 * Null until initCode or setCode assigns it.
	 */
	protected JSONObject mJson;

	/**
	 * 从类路径的编码文件初始化编码字典
	 */
	public abstract void initCode();

	/**
	 * 获取材料的编码
	 * @param word
	 * @return
	 */
	public abstract JSONObject getCode(String word);

	/**
	 * 根据中心词获取编码数据
	 * @param word
	 * @return
	 */
	public abstract JSONObject getCodeByHeadWord(String word);

	/**
	 * 把数据库中的编码数据拼成编码字典
	 * @param docs
	 * @return
	 */
	public abstract JSONObject getCodeJson(MongoCursor<Document> docs);

	/**
	 * 把数据库中的编码数据拼成{中心词: 编码数据}
	 * @param docs
	 * @return
	 */
	public JSONObject getCodeWordJson(MongoCursor<Document> docs) {
		// Defaults to getCodeJson, so a subclass that needs a different headword shape must
		// override this.
		return getCodeJson(docs);
	}

	/**
	 * 设置编码字典
	 * @param code
	 */
	public void setCode(JSONObject code) {
		// Stores the given object itself with no copy, so later changes to code show up here.
		mJson = code;
	}

	/**
	 * 读取类路径下的文本文件(UTF-8), 没有时返回null
	 * @param path
	 * @return
	 */
	protected String readFile(String path) {
		return FileHelper.readFile(AbsEncode.class.getResourceAsStream(path));
	}

	/**
	 * 整理用&连接的列表: 去掉空项和null
	 * @param word
	 * @return
	 */
	protected String getWord(String word) {
		// Null input gives an empty string, not null.
		if (word == null) {
			return "";
		}
		StringBuffer sb = new StringBuffer();
		// Every "null" substring is removed before splitting, then empty items are dropped, e.g.
		// "a&null&&b" becomes "a&b".
		for (String w : word.replace("null", "").split("&")) {
			if ("".equals(w)) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append("&");
			}
			sb.append(w);
		}
		return sb.toString();
	}
}
