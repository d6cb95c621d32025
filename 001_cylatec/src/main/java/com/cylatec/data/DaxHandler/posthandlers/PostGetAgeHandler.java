/*
 * Turns a year, a digits-only year string or a date string into an age in whole years by
 * subtracting that year from the current calendar year. setParams picks the date pattern. handle
 * reads the current year and, if none was set, a default pattern on its first call. Input that
 * cannot be read, and a year later than the current one, give 0.
 */
package com.cylatec.data.DaxHandler.posthandlers;

import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.path.Router;
import com.cylatec.data.DaX.post.PostAtomHandler;
import com.cylatec.data.DaxHandler.tools.HQTools;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang.StringUtils;

/**
 * <p>
 * 该类从时间中计算年份
 * 例如从2019-02-28 09:00:00中选取2019,
 * 然后用当前年份减去已选取的年份
 * 为了防止当前年份小于选取年份,用了0占位
 * </p>
 */
public class PostGetAgeHandler implements PostAtomHandler{
	/**
	 * Zero until the first handle call. It is set only once, so the year stays fixed for the
	 * lifetime of the handler.
	 */
	private int mCurrenYear;
	private SimpleDateFormat mSDF;
	@Override
	public void setParams(JSONObject params) {
		String format = params.getString("format");
		if (format == null) {
			format = "yyyy-MM-dd hh:mm:ss";
		}
		mSDF = new SimpleDateFormat(format);
	}

	@Override
	public Object handle(Object object, Router router) {
		if (mCurrenYear == 0) {
			Calendar calendar = Calendar.getInstance();
			mCurrenYear = calendar.get(Calendar.YEAR);
			
			if (mSDF == null) {
				mSDF = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
			}
			
		}
		
		// Stays 0 for null, for values that are neither number nor string, for strings
		// HQTools.isNoSay accepts, and for strings the pattern cannot parse.
		int year  = 0;
		if (object instanceof Number) {
			year = ((Number) object).intValue();
		} else if (object instanceof String) {
			String yearS = (String) object;
			if (HQTools.isNoSay(yearS)) {
				year = 0;
			} else if (StringUtils.isNumeric(yearS)) {
				// isNumeric accepts digits only, so a text with separators or a decimal point goes
				// to date parsing instead.
				double yearD = Double.valueOf(yearS);
				year = (int) yearD;
			} else {
				try {
					Date date = mSDF.parse(yearS);
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(date);
					year = calendar.get(Calendar.YEAR);
				} catch (ParseException e) {
					System.out.println("不是时间格式数据:" + yearS);
				}
			}
		}
		
		if (year <= 0) {
			return 0;
		}
		
		// With mCurrenYear at 50, a year of 20 gives 30; a year of 60 gives -10, which is returned
		// as 0.
		int right = mCurrenYear - year;
		return right > 0 ? right : 0;
	}

	@Override
	public boolean nullable() {
		return false;
	}

}
