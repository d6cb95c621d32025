/*
 * Exposes a writer's column titles and the index where dynamic titles start.
 */
package com.cylatec.data.DaX.writter;

public interface IDynamicHeading {
	String[] getHeadings();
	//动态偏移量
	int getDynamicHeadingOffset();
}
