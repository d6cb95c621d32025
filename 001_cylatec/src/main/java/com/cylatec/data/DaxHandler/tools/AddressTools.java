/*
 * Recognizes the 34 provincial-level names in full or short form and maps either form to the short
 * form. isProvince is true exactly when getSimpleProvince finds a match, so "湖南省" and "湖南" both
 * count, while "长沙市" or null give "" and false.
 */
package com.cylatec.data.DaxHandler.tools;

/**
 * 省级行政区名称工具
 */
public class AddressTools {

	// 34个省级行政区: 全称, 简称
	private static final String[][] mProvinces = new String[][] {
			{"北京市", "北京"}, {"天津市", "天津"}, {"上海市", "上海"}, {"重庆市", "重庆"},
			{"河北省", "河北"}, {"山西省", "山西"}, {"辽宁省", "辽宁"}, {"吉林省", "吉林"},
			{"黑龙江省", "黑龙江"}, {"江苏省", "江苏"}, {"浙江省", "浙江"}, {"安徽省", "安徽"},
			{"福建省", "福建"}, {"江西省", "江西"}, {"山东省", "山东"}, {"河南省", "河南"},
			{"湖北省", "湖北"}, {"湖南省", "湖南"}, {"广东省", "广东"}, {"海南省", "海南"},
			{"四川省", "四川"}, {"贵州省", "贵州"}, {"云南省", "云南"}, {"陕西省", "陕西"},
			{"甘肃省", "甘肃"}, {"青海省", "青海"}, {"台湾省", "台湾"}, {"内蒙古自治区", "内蒙古"},
			{"广西壮族自治区", "广西"}, {"西藏自治区", "西藏"}, {"宁夏回族自治区", "宁夏"}, {"新疆维吾尔自治区", "新疆"},
			{"香港特别行政区", "香港"}, {"澳门特别行政区", "澳门"}
	};

	/**
	 * 是否省级行政区的全称或简称
	 * @param name
	 * @return
	 */
	public static boolean isProvince(String name) {
		return !"".equals(getSimpleProvince(name));
	}

	/**
	 * 省级行政区的简称, 如湖南省->湖南, 广西壮族自治区->广西, 不是省级行政区时返回空串
	 * @param name
	 * @return
	 */
	public static String getSimpleProvince(String name) {
		for (String[] province : mProvinces) {
			// Matching is exact on the whole name, so "湖南省长沙市" is not a province.
			if (province[0].equals(name) || province[1].equals(name)) {
				return province[1];
			}
		}
		return "";
	}
}
