/*
 * Base for presence checks; it holds the three answer values in mValues.
 */
package com.cylatec.data.DaxHandler.check.have;

import com.cylatec.data.DaxHandler.check.CheckData;

public abstract class CheckHaveAbs extends CheckData {
	
	protected String[] mValues= new String[]{ "有", "无", "未提及"};
	
	
	
}
