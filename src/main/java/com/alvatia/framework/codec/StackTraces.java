/*
 * Renders a throwable's full printed stack trace into a string through an in-memory buffer,
 * decoded with the default charset.
 */
package com.alvatia.framework.codec;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

public class StackTraces {

	public static String stackTraceToString(Throwable throwable) {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(500);
		PrintStream printer = new PrintStream(buffer);
		throwable.printStackTrace(printer);
		return buffer.toString();
	}
}
