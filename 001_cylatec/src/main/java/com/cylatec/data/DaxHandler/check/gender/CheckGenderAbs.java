/*
 * Gives gender checks a shared membership test: a word counts as a gender only when it exactly
 * equals one of the entries in mGenders.
 */
package com.cylatec.data.DaxHandler.check.gender;

import com.cylatec.data.DaxHandler.check.CheckData;

public abstract class CheckGenderAbs extends CheckData {
	protected String[] mGenders= new String[]{ "男", "女", "未知的性别"};
	
	
	protected boolean isInGenderSet(String word) {
		if(word == null || "未提及".equals(word)) {
			return false;
		}
		
		for (int i = 0 ; i < mGenders.length ; ++ i) {
			String gender = mGenders[i] ;
			if(gender.equals(word)) {
				return true ;
			}
		}
		
		return false ;
		
	}
	

}
