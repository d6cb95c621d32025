/*
 * An unchecked exception that carries only a message, so configuration errors propagate without
 * throws clauses.
 */
package com.cylatec.data.DaX.exceptions;

/**
 * 任务配置错误
 */
public class ConfigException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ConfigException(String message) {
		super(message);
	}
}
