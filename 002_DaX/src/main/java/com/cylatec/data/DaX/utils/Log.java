/*
 * Sends info and warning messages to a single java.util.logging logger named "DaX".
 */
package com.cylatec.data.DaX.utils;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 简单日志工具, 统一走java.util.logging
 */
public class Log {

	private static Logger logger = Logger.getLogger("DaX");

	public static void i(String msg) {
		logger.log(Level.INFO, msg);
	}

	public static void w(String msg) {
		logger.log(Level.WARNING, msg);
	}
}
