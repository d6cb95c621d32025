/*
 * Applies the CheckXiYan allowed values to the "饮酒" field instead.
 */
package com.cylatec.data.DaxHandler.qdc.checkabnormal;

public class CheckYinJiu extends CheckXiYan {

	@Override
	public String getCheckTitle() {
		return "饮酒";
	}

}
