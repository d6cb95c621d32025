/*
 * Groups the OneCellData entries of one row in a list.
 */
package com.cylatec.data.DaX.writter;

import java.util.ArrayList;

class OneRowData {
	ArrayList<OneCellData> cells = new ArrayList<OneCellData>();
}
