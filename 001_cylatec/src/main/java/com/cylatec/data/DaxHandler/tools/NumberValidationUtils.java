package com.cylatec.data.DaxHandler.tools;

/**
 * 数字校验
 */
public class NumberValidationUtils {

	/**
	 * 是否整数或小数, 如12、-3、0.5
	 * @param str
	 * @return
	 */
	public static boolean isRealNumber(String str) {
		// Digits are required on both sides of a dot: ".5", "5." and "1e3" fail, "+0.50" passes.
		return str != null && str.matches("[+-]?\\d+(\\.\\d+)?");
	}
}
