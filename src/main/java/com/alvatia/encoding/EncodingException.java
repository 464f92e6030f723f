/*
 * Checked exception for encoding and decoding failures that carries only a message.
 */
package com.alvatia.encoding;

public class EncodingException extends Exception {

	public EncodingException(String message) {
		super(message);
	}

}
