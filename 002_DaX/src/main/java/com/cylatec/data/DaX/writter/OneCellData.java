/*
 * Holds one routed value together with its keys and router, as passed to writeAtomData.
 */
package com.cylatec.data.DaX.writter;

import com.cylatec.data.DaX.path.Router;

import java.util.Hashtable;

class OneCellData {
	Hashtable<String,Object> keys;
	Object data;
	Router router;

	public OneCellData(Hashtable<String,Object> keys, Object data, Router router)
	{
		this.keys=keys;
		this.router=router;
		this.data=data;
	}
}
