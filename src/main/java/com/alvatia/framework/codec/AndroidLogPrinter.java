/*
 * Forwards Logger output to the Android log under the tag "Log", choosing Log.e, Log.w, Log.i or
 * Log.d by level.
 */
package com.alvatia.framework.codec;

import android.util.Log;

public class AndroidLogPrinter implements Logger.LogPrinter {

	@Override
	public void println(int level, String location, String message,
			Throwable throwable) {
		// The caller location goes on an indented second line; a level outside the four known ones
		// reaches the default branch and prints nothing.
		String logMessage = Logger.format(level, message, throwable) + "\n\t-> " + location;

		switch (level) {
		case Logger.LEVEL_ERROR:
			Log.e("Log", logMessage);
			break;
		case Logger.LEVEL_WARNING:
			Log.w("Log", logMessage);
			break;
		case Logger.LEVEL_INFO:
			Log.i("Log", logMessage);
			break;
		case Logger.LEVEL_DEBUG:
			Log.d("Log", logMessage);
			break;
		default:
			break;
		}
	}
}
