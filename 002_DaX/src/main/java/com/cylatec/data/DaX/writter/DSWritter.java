/*
 * Writer contract: writeAtomData delivers values, onOneDocTransComplete ends each document, and
 * onAllComplete ends the run.
 */
package com.cylatec.data.DaX.writter;

import com.cylatec.data.DaX.path.Router;

import java.util.Hashtable;

public interface DSWritter {
	void writeAtomData(Hashtable<String, Object> keys, Object data, Router router);
	void onOneDocTransComplete(Hashtable<String, Object> keys, Router router);
	void onAllComplete();
	void close();
	void initialize();
	Object getConnection();
}
