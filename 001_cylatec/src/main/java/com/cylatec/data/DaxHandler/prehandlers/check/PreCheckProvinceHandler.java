/*
 * Flags a field that names no province. It overrides getSayStatus from PreAbsCheckNoSayHandler.
 * Each listed name is cut to its first two characters and tested as a substring.
 */
package com.cylatec.data.DaxHandler.prehandlers.check;

import com.alibaba.fastjson.JSONObject;

/**
 * 省份数据内容检测
 * 1.配置参数
 * -----------------
 * DataServer:{
 * 	...
 *  type: 此处必须为“province”参数
 *  ...
 * }
 * -----------------
 * title: 检验项所在的位置
 * 2.返回数据样例
 * -----------------
 * "data": {
 * 		"address": "北京......龙泉寺部分居民"
 * 	}
 * ----------------
 * 此时address值的内容必须包含省份，如上述'北京......',
 * 经过此算法后返回数据格式如下
 * 则说明address字段包含省份信息，该检验项通过
 * -----------------
 * "data": {
 * 		"address": "张家村",
 * 		"address_analyze": 1
 * }
 * ----------------
 * 此时address值的内容不包含省份信息，
 * 则address字段的检测未通过，返回1代表
 * ----------------
 *
 */
public class PreCheckProvinceHandler extends PreAbsCheckNoSayHandler {

	private String[] mProvinces = new String[]{
			"北京市", "广东省", "山东省", "江苏省", "河南省", "上海市", "河北省", "浙江省",
			"香港特别行政区", "陕西省", "湖南省", "重庆市", "福建省", "天津市", "云南省",
			"四川省", "广西壮族自治区", "安徽省", "海南省", "江西省", "湖北省", "山西省",
			"辽宁省", "台湾省", "黑龙江省", "内蒙古自治区", "澳门特别行政区", "贵州省",
			"甘肃省", "青海省", "新疆维吾尔自治区", "西藏自治区", "吉林省", "宁夏回族自治区"
	};

	@Override
	protected int getSayStatus(String data,JSONObject patient) {
		// "北京......龙泉寺" contains "北京" and gives TYPEN. "张家村" matches no entry and gives TYPEA.
		if(isProvince(data)) {
			return TYPEN;
		}else {

			return TYPEA;
		}
	}

	protected boolean isProvinceAbnormal(String data) {
		return isNoSay(data) || !isProvince(data);
	}

	protected boolean isProvince(String data) {
		boolean ok = false;
		for(int i=0;i<mProvinces.length;i++) {
			if(data.indexOf(mProvinces[i].substring(0, 2))>-1) { // 可不带省、市等后缀
				ok = true;
				break;
			}
		}
		
		return ok;
	}

}
