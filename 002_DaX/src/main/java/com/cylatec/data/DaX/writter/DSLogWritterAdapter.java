/*
 * Forwards lifecycle calls to a wrapped DSWritter, except that writeAtomData always passes a null
 * router. The wrapped writer therefore takes its no-route path; DSJDBCWritter, for example,
 * spreads a JSONObject into columns.
 */
package com.cylatec.data.DaX.writter;

import com.cylatec.data.DaX.path.Router;

import java.util.Hashtable;

public class DSLogWritterAdapter {
	private DSWritter dsWritter;
	public DSLogWritterAdapter(DSWritter dsWritter) {
		this.dsWritter = dsWritter;
	}
	public void writeAtomData(Hashtable<String, Object> keys, Object data) {
		dsWritter.writeAtomData(keys, data, null);
	}
	public void initialize() {
		this.dsWritter.initialize();
	}
	public void onOneDocTransComplete(Hashtable<String, Object> keys, Router router) {
		this.dsWritter.onOneDocTransComplete(keys, router);
	}
	public void onAllComplete() {
		this.dsWritter.onAllComplete();
	}
	public void close() {
		this.dsWritter.close();
	}
	public DSWritter getDsWritter() {
		return dsWritter;
	}
	public void setDsWritter(DSWritter dsWritter) {
		this.dsWritter = dsWritter;
	}
}
