/*
 * Supplies gender check handlers with a fixed list of accepted gender words and a membership test
 * that rejects null and the "未提及" marker.
 */
package com.cylatec.data.DaxHandler.prehandlers.check.gender;

import com.cylatec.data.DaxHandler.prehandlers.check.PreAbsCheckHander;

public abstract class PreAbsCheckGenderHandler extends PreAbsCheckHander {
	protected String [] mGenders= {"男","女","未知的性别"};
	
	protected boolean isInGenderSet(String word) {
		if(word==null||"未提及".equals(word))
			return false;
		else {
			for(int i=0;i<mGenders.length;i++) {
				String g = mGenders[i];
				if(g.equals(word)) {
					return true;
				}
			}
			return false;
		}
	}
}
