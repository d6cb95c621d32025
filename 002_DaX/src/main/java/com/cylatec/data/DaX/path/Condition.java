/*
 * One key=value test from a path section's bracket list. A string wrapped in slashes, such as
 * "/abc/", is stored as "abc" and flagged as fuzzy; any other value is stored as given.
 */
package com.cylatec.data.DaX.path;

public class Condition {
	
	
	Condition[] subConditions = null;
	
	private String key;
	private Object compareValue;
	
	/**
	 * 当前条件是否为正则表达式（就是带//包含的值）
	 */
	private boolean isFuzzyMatching = false;
	
	/**
	 * @param key 左侧的key
	 * @param compareValue 右侧的值
	 */
	public Condition(String key, Object compareValue) {
		this.key = key;
		if (compareValue instanceof String) {
			String text = compareValue.toString();
			//如果compareValue自身以包含为条件: /***/
			if (text.charAt(0) == '/' && text.charAt(text.length() - 1) == '/') {
				this.compareValue = text.substring(1, text.length() - 1);
				isFuzzyMatching = true;
			}
		}
		if (isFuzzyMatching == false)
			this.compareValue = compareValue;
	}
	
	
	public boolean isFuzzyMatching() {
		return isFuzzyMatching;
	}
	
	public String getKey() {
		return key;
	}
	
	public Object getCompareValue() {
		return compareValue;
	}

}
