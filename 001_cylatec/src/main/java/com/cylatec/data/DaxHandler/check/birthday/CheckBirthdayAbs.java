/*
 * Abstract base that groups the birthday checks under CheckData without adding behaviour.
 */
package com.cylatec.data.DaxHandler.check.birthday;

import com.cylatec.data.DaxHandler.check.CheckData;

public abstract class CheckBirthdayAbs extends CheckData {

	public CheckBirthdayAbs() {
		super();
	}

}
