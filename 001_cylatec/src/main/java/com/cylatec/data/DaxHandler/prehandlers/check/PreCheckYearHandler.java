package com.cylatec.data.DaxHandler.prehandlers.check;

import com.alibaba.fastjson.JSONObject;

import java.util.Calendar;

public class PreCheckYearHandler extends PreAbsCheckNoSayHandler {
	protected  int mAgo;
	protected  int mLater;
	
	@Override
	public void setParams(JSONObject obj) throws Exception {
		super.setParams(obj);
		
		mAgo = obj.getIntValue("ago");
		mLater = obj.getIntValue("later");
	}
	

	@Override
	protected  int getSayStatus(String data,JSONObject patient) {
		int ret = 0;
		try {
			float ye = Float.parseFloat(data);
			int year = (int) ye;
			int y = Calendar.getInstance().get(Calendar.YEAR);
			if(mAgo!=0 && year<y-mAgo) {
				ret = 1;
			}else if(year>y+mLater) {
				ret = 1;
			}
		}catch (Exception e) {
			ret = 1;
		}
		return ret;
	}
	
	

}
