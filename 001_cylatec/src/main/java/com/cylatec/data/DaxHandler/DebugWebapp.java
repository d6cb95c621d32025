/*
 * Debug launcher that forwards its command-line arguments unchanged to WebApp.main.
 */
package com.cylatec.data.DaxHandler;

import com.cylatec.data.DaX.WebApp;

public class DebugWebapp {

	public static void main(String[] args) {
		WebApp.main(args);
	}
}
