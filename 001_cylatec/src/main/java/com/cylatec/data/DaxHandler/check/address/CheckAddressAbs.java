/*
 * Base for the address checks: keeps a fixed list of province names and the three address fields
 * that subclasses read, and tests whether a value is exactly one of those names.
 */
package com.cylatec.data.DaxHandler.check.address;

import com.cylatec.data.DaxHandler.check.CheckData;

public abstract class CheckAddressAbs extends CheckData {

	protected String [] mProvinces = new String [] {
			"北京市","广东省","山东省","江苏省","河南省","上海市","河北省","浙江省","香港特别行政区","陕西省",
			"湖南省","重庆市","福建省","天津市","云南省","四川省","广西壮族自治区","安徽省","海南省","江西省",
			"湖北省","山西省","辽宁省","台湾省","黑龙江省","内蒙古自治区","澳门特别行政区","贵州省","甘肃省","青海省",
			"新疆维吾尔自治区","西藏自治区","吉林省","宁夏回族自治区"
	};

	protected String [] mTitles = new String [] {"现住址","籍贯","出生地"};
	
	protected boolean isInAddressSet(String ad) {
		// Absent or '未提及' values never match.
		if (ad == null || "未提及".equals(ad)) return false;
		for (int i = 0; i < mProvinces.length; i++) {
			String province = mProvinces[i];
			if (province.equals(ad)) return true;
		}
		return false;
	}
	

	
}
