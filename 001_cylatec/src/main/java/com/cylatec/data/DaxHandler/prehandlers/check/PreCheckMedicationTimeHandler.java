/*
 * Checks a medication frequency or duration text, with the mode set by the required "type"
 * parameter in setParams. Both scans return TYPEN for empty input and TYPEA unless a listed
 * keyword occurs as a substring.
 */
package com.cylatec.data.DaxHandler.prehandlers.check;

import com.alibaba.fastjson.JSONObject;

public class PreCheckMedicationTimeHandler extends PreAbsCheckHandler{
	/**
	 * In frequency mode a dose unit flags the value before frequency words are scanned, so "2片"
	 * gives TYPEA.
	 */
	private String[] mUnits = new String[]{
			"g", "mg", "ug", "iu", "u", "ml", "l","粒", "颗", "包", "片"
	};
	private String[] mFrequens = new String[]{
			"小时", "次", "天", "d","日","周", "月","上午", "下午","早", "中", "晚", "晨", "隔日", "隔天", "午", "晚餐", "早餐", "中餐", "早餐前", "早餐后","午餐前", "午餐后","中餐前","中餐后","晚餐前","晚餐后", "夜", "睡前", "双日", "餐前", "单日", "qd", "bid", "tid", "qw", "biw", "qow", "qm"
	};
	private String[] mTimes = new String[]{
			"年", "月", "半月", "半个月", "旬", "周", "天", "日", "分", "分钟", "时", "小时", "h", "H"
	};
	private String mType;
	@Override
	public void setParams(JSONObject obj) throws Exception {
		super.setParams(obj);
		mType = obj.getString("type");
		if(mType==null || !(mType.equals("频次") || mType.equals("持续时间"))) {
			throw new Exception("参数‘type’不能为空且只能为‘频次’或‘持续时间’");
		}
	}

	@Override
	protected int getStatus(String data,JSONObject patient) {
		if("频次".equals(mType)){
			return getFrequencyState(data);
		}else{
			return getLastTimeState(data);
		}
	}
	
	
	/**
	 * 获取频次是否正常
	 * @param data
	 * @return
	 */
	private int getFrequencyState(String data){
		if(isNull(data)){
			return TYPEN;
		}
		// Lowercasing lets "QD" or "MG" match the lowercase entries. For example, "每日2次" has no
		// unit and contains "次", so it gives TYPEN.
		data = data.toLowerCase();
		boolean ok = false;
		for(int i=0;i<mUnits.length;i++){
			if(data.indexOf(mUnits[i])>-1){
				return TYPEA;
			}
		}
		
		for(int i=0;i<mFrequens.length;i++){
			if(data.indexOf(mFrequens[i])>-1){
				ok = true;
				break;
			}
		}
		
		
		return(ok)?TYPEN:TYPEA;
	}
	
	/**
	 * 获取持续时间是否正常
	 * @param data
	 * @return
	 */
	private int getLastTimeState(String data){
		if(isNull(data)){
			return TYPEN;
		}
		// Case is kept here, which is why both "h" and "H" are listed. "3天" gives TYPEN, and "三"
		// alone gives TYPEA.
		boolean ok = false;
		for(int i=0;i<mTimes.length;i++){
			if(data.indexOf(mTimes[i])>-1){
				ok = true;
				break;
			}
		}
		return(ok)?TYPEN:TYPEA;
	}
	
}
