/*
 * Maps a current time in seconds to the next alarm value that the alarm check uses.
 */
package com.alvatia.framework.measurement;

public interface AlarmTrigger {
	public double nextTrigger(double currentTime);
}
