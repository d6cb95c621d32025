/*
 * Flags a year more than "ago" years before the current year (checked only when ago is non-zero)
 * or more than "later" years after it.
 */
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
		int ret = TYPEN;
		try {
			// The value is parsed as a float and truncated, so "1990.0" works; text that is not
			// numeric gives TYPEA.
			int year = (int) Float.parseFloat(data);
			int y = Calendar.getInstance().get(Calendar.YEAR);
			if(mAgo!=0 && year<y-mAgo) {
				ret = TYPEA;
			}else if(year>y+mLater) {
				ret = TYPEA;
			}
		}catch (Exception e) {
			ret = TYPEA;
		}
		return ret;
	}
	
	

}
