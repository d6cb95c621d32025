/*
 * Looks up the city of the address in field mTitle (default "联系地址") through BaiduMapTools and
 * writes it to mResultTitle (default "城市"). initialize must run before preprocess because it
 * creates the lookup client. A no-say address or an empty lookup result gives "未提及". A result that
 * AddressTools accepts as a province name is also written to "省份".
 */
package com.cylatec.data.DaxHandler.prehandlers;

import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.preprocess.AbsPreprocessHandler;
import com.cylatec.data.DaxHandler.tools.AddressTools;
import com.cylatec.data.DaxHandler.tools.BaiduMapTools;
import com.cylatec.data.DaxHandler.tools.HQTools;

/**
 * 导出城市: 根据地址查出所在城市, 城市是省级名称时同时写入省份
 */
public class PreExportCityHandler extends AbsPreprocessHandler {

	private String mTitle = "联系地址";
	private String mResultTitle = "城市";
	private BaiduMapTools mBaidu;

	@Override
	public void setParams(JSONObject params) throws Exception {
		super.setParams(params);
		if (!HQTools.isEmpty(params.getString("title"))) {
			mTitle = params.getString("title");
		}
		if (!HQTools.isEmpty(params.getString("resultTitle"))) {
			mResultTitle = params.getString("resultTitle");
		}
	}

	@Override
	public void initialize() {
		mBaidu = new BaiduMapTools();
	}

	@Override
	public JSONObject preprocess(JSONObject object) {
		if (object == null || object.isEmpty()) {
			return null;
		}
		String address = object.getString(mTitle);
		String city = "";
		if (!HQTools.isNoSay(address)) {
			city = mBaidu.getCity(address);
		}
		if (HQTools.isEmpty(city)) {
			city = "未提及";
		} else if (AddressTools.isProvince(city)) {
			object.put("省份", city);
		}
		object.put(mResultTitle, city);
		return object;
	}
}
