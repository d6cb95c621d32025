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
			String string = compareValue.toString();
			//如果compareValue自身以包含为条件: /***/
			if (string.charAt(0) == '/' && string.charAt(string.length() - 1) == '/') {
				this.compareValue = string.substring(1, string.length() - 1);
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
