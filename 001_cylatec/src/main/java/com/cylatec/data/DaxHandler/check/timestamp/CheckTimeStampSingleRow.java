/*
 * Grades a record's timestamp field against a related check field, returning a code from S0 to S7
 * or an empty string. The first call scans all PID-grouped records once and caches whether the
 * share of unspecified timestamps is below the ratio threshold. That cached flag chooses S2 or S1
 * when a record lacks its timestamp. Otherwise it checks format, special record and time types, a
 * window of mTimeRange years ending now, and the day gap between the two times.
 */
package com.cylatec.data.DaxHandler.check.timestamp;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Set;

public class CheckTimeStampSingleRow extends CheckTimeStampAbs {

	private int mTimeRange = 10; // 10年
	private String mCheckStr;
	private String timeformat;
	private int mErrorValue =  1; // 时间差值（天）小于该值为 S0
	private float mRatio = 0.1f; // 缺失占比率 整列数据

	@Override
	public void setParams(JSONObject params) throws Exception {
		super.setParams(params);
		// Optional keys keep the field defaults when absent, and timeformat falls back to
		// yyyy-MM-dd HH:mm:ss.
		if (params.containsKey("time_range")) mTimeRange = params.getIntValue("time_range");
		mCheckStr = params.getString("check");
		if (params.containsKey("error_value")) mErrorValue = params.getIntValue("error_value");
		if (params.containsKey("ratio")) mRatio = params.getFloatValue("ratio");
		timeformat = params.getString("timeformat");
		if (isNull(timeformat)) {
			timeformat = "yyyy-MM-dd HH:mm:ss";
		}
	}
	
	
	private ArrayList<String> titleStrs;
	private boolean inRatio;
	@Override
	protected String getCheckResult(String target, JSONObject object) {
		// Computed once: 100 values with 5 unspecified give 0.05, below the default 0.1, so
		// inRatio is true. An empty group gives 0/0f, which is NaN, so inRatio is false.
		if (titleStrs == null) {
			int count = 0;
			JSONObject groupObject = getGroupDocument("PID");
			titleStrs = new ArrayList<>();
			Set<String> set = groupObject.keySet();
			for (String key : set) {
				JSONArray array = groupObject.getJSONArray(key);
				for (int i = 0; i < array.size(); i++) {
					String titleValue = getData(array.getJSONObject(i), mTitle);
					titleStrs.add(titleValue);
					if (isNoSay(titleValue)) {
						count++;
					}
				}
			}
			float size = titleStrs.size();
			float ratio = count / size;
			if (ratio < mRatio) {
				inRatio = true;
			} else {
				inRatio = false;
			}
		}
		String titleStr = getData(object, mTitle);
		String check = getData(object, mCheckStr);
		
		String code = "";
		Date currentDate = new Date(); 
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date());  
		// The window starts at the current moment shifted back mTimeRange years.
		calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) - mTimeRange);
		Date startDate = calendar.getTime();
		// 记录时间戳
		boolean isBadTitleStr =  !checkTimeformat(titleStr, timeformat) && !isNoSay(titleStr);
		// 关联诊疗时点
		boolean isBadCheck = !checkTimeformat(check, timeformat) && !isNoSay(check);
		
		String recorType = object.getString("记录类型");
		String timeType = object.getString("时间类型");
		// These record and time type pairs return S0 for any present, well-formed timestamp,
		// before the check field is considered.
		if (recorType != null && timeType != null) {
			if ("入院记录".equals(recorType) && "出院时间".equals(timeType)) {
				if (!isBadTitleStr && !isNoSay(titleStr)) {
					return "S0";
				}
			} else if ("出院记录".equals(recorType)) {
				if (!isBadTitleStr && !isNoSay(titleStr)) {
					if ("入院时间".equals(timeType) || "采集时间".equals(timeType)){
						return "S0";
					}
				}
			}
		}
		
		
		// Bad means present but unparsable; a bad value in either field outranks every other code.
		if (isBadTitleStr || isBadCheck) {
			code = "S7";
		} else {
			if (!isNoSay(titleStr) && isNoSay(check)) {
				code = "S0";
			} else if (!isNoSay(titleStr) && !isNoSay(check)) {
				try {
					SimpleDateFormat formatter = new SimpleDateFormat(timeformat);
					Date titleDate = formatter.parse(titleStr);
					Date checkDate = formatter.parse(check);
					float day = dateSub(titleDate, checkDate);
					boolean titleDateInRange = inDateRange(titleDate ,startDate ,currentDate);    
					boolean checkDateInRange = inDateRange(checkDate ,startDate ,currentDate);    
					boolean inErrorValue = day < mErrorValue;
					// Branch order matters: S0 needs both dates in the window and a gap under
					// mErrorValue, while S6 catches the same window with a larger gap.
					if (titleDateInRange && checkDateInRange && inErrorValue) {
						code = "S0";
					} else if (titleDateInRange && !checkDateInRange) {
						// 关联诊疗时点有异常
						code = "S3";
					} else if (!titleDateInRange && checkDateInRange) {
						// 记录时间戳有异常
						code = "S4";
					} else if (!titleDateInRange && !checkDateInRange) {
						// 记录时间戳异常 and 关联诊疗时点异常
						code = "S5";
					} else if (titleDateInRange && checkDateInRange && !inErrorValue) {
						// 二者差异过大
						code = "S6";
					} 
				} catch (ParseException e) {
					// A parse failure here leaves code as the empty string.
					e.printStackTrace();
				}
			} else if (isNoSay(titleStr)) {
				code = inRatio ? "S2" : "S1";
			}

		}
		
		return code;
	}
    
    /**
     * Integer division truncates before the float conversion, so 47 hours counts as 1 day; with
     * error_value 1, a 23-hour gap counts as 0 days and passes.
     */
    private  float dateSub(Date date1, Date date2) {        
    	Calendar cal = Calendar.getInstance();    
        cal.setTime(date1);    
        Date d1 = cal.getTime();    
        cal.setTime(date2);    
        Date d2 = cal.getTime();    
        long daterange = d2.getTime() - d1.getTime();  
        long time = 1000 * 60 * 60 * 24;
		float day = daterange / time;
		return  Math.abs(day);    
    }
    
    /**
     * Both bounds are exclusive, so a date equal to the start or end is out of range.
     */
    private boolean inDateRange(Date date, Date startDate, Date endDate) {        
        if (date.after(startDate) && date.before(endDate)) {        
            return true;        
        } else {        
        	return false;        
        }        
    }  
    
    /**
     * Null returns false. DateFormat.parse(String) reads from the start, so a matching date
     * followed by extra text still passes.
     */
    public static boolean checkTimeformat(String time, String format) {
		boolean isValid;
		if (time == null) return false; // 没有该字段
		try {
			SimpleDateFormat formatter = new SimpleDateFormat(format);
			formatter.parse(time);
			isValid = true;
		} catch (ParseException e) {
			isValid = false;
		}
		return isValid;
	}
}
