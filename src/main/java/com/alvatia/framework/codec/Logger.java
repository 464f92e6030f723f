/*
 * Level-tagged logging that hands each message, together with the calling class, method and line,
 * to one replaceable LogPrinter, an AndroidLogPrinter by default. warn and error pass through log,
 * which captures the caller location before printing, while debug discards its message.
 */
package com.alvatia.framework.codec;

public final class Logger {

	public static final int LEVEL_DEBUG = 1;
	public static final int LEVEL_INFO = 2;
	public static final int LEVEL_WARNING = 3;
	public static final int LEVEL_ERROR = 4;

	public interface LogPrinter {
		void println(int level, String location, String message, Throwable throwable);
	}

	private static LogPrinter sink = new AndroidLogPrinter();

	public static void setPrinter(LogPrinter newSink) {
		sink = newSink;
	}

	public static void debug(String message) {
		// Ignore debug messages
	}

	public static void warn(String message) {
		log(LEVEL_WARNING, message, null);
	}

	public static void error(String message) {
		log(LEVEL_ERROR, message, null);
	}

	public static void error(String message, Throwable throwable) {
		log(LEVEL_ERROR, message, throwable);
	}

	public static void error(Throwable throwable) {
		// The empty message prints as "Error: " followed by the trace; only a null message prints
		// as "(no message)".
		log(LEVEL_ERROR, "", throwable);
	}

	private static String callerLocation() {
		StringBuilder stringBuilder = new StringBuilder(20);
		// Index 3 skips callerLocation, log and the public warn or error method, so the location
		// is right only when reached through exactly that chain of calls.
		StackTraceElement caller = new Throwable().getStackTrace()[3];
		return stringBuilder.append("[")
			.append(caller.getClassName()).append(".")
			.append(caller.getMethodName())
			.append("]:")
			.append(caller.getLineNumber()).toString();
	}

	public static String format(int level, String message, Throwable throwable) {
		StringBuilder builder = new StringBuilder();
		builder.append(levelName(level));
		builder.append(": ");
		builder.append((null == message) ? "(no message)" : message);

		// The stack trace follows the message on its own line.
		if (null != throwable)
			builder.append("\n" + StackTraces.stackTraceToString(throwable));

		return builder.toString();
	}

	public static String levelName(int level) {
		switch (level) {
		case LEVEL_DEBUG:
			return "Debug";
		case LEVEL_INFO:
			return "Info";
		case LEVEL_WARNING:
			return "Warning";
		case LEVEL_ERROR:
			return "Error";
		default:
			// A level outside the four constants prints as its number.
			return String.valueOf(level);
		}
	}

	private static void log(int level, String message, Throwable throwable) {
		String location = callerLocation();
		sink.println(level, location, message, throwable);
	}

}
