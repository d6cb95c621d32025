/*
 * Picks an encoder by type constant, EncodeZZ for TYPE_ZZ and EncodeBW for TYPE_BW, and forwards
 * initCode, setCode and getCode to it; any other type throws an exception.
 */
package com.cylatec.data.DaxHandler.libs.scode;

import com.alibaba.fastjson.JSONObject;

public class SCode {
	public static final int TYPE_ZZ = 0;
	public static final int TYPE_BW = 1;
	private AbsEncode encode;
	
	public SCode(int type) throws Exception {
		switch (type) {
		case TYPE_ZZ:
			encode = new EncodeZZ();
			break;
		case TYPE_BW:
			encode = new EncodeBW();
			break;
		default:
			throw new Exception("不存在该类型");
		}
	}
	
	public void initCode() {
		encode.initCode();
	}
	
	public void setCode(JSONObject code) {
		encode.setCode(code);
	}
	
	public JSONObject getCode(String word) {
		return encode.getCode(word);
	}
}
