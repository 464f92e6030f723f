/*
 * A checked exception that carries only a message.
 */
package com.alvatia.encoding.exception;

public class DataException extends Exception {
	public DataException(String msg) {
		super(msg);
	}
}
