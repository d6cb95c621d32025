/*
 * Abstract base for timestamp checks that adds nothing to CheckData.
 */
package com.cylatec.data.DaxHandler.check.timestamp;

import com.cylatec.data.DaxHandler.check.CheckData;

public abstract class CheckTimeStampAbs extends CheckData {

}
