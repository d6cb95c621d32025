/*
 * Maps a type string to an encoder: 症状 gives a new EncodeZZ and 部位 a new EncodeBW, while null,
 * empty or other values throw.
 */
package com.cylatec.data.DaxHandler.libs.scode;

public class EncodeFactory {
	/**
	 * 编码工厂类
	 * 
	 * @param type
	 *            编码类型
	 */
	public static AbsEncode getInstanceByType(String type) throws Exception {
		if (type == null || "".equals(type)) {
			throw new Exception("编码类型不能为空");
		} else if ("症状".equals(type)) {
			return new EncodeZZ();
		} else if ("部位".equals(type)) {
			return new EncodeBW();
		} else {
			throw new Exception("没有找到对应类型的编码");
		}
	}

}
