/*
 * Holds one session's start and end times together with its time-value data, which
 * getRelativeTimeValueData returns as passed in.
 */
package com.alvatia.analysis;

public class SessionData {

	private final double startTime;

	private final double endTime;

	private final TimeValueFragment timeValueData;

	public SessionData(double startTime, double endTime, TimeValueFragment timeValueData) {
		this.startTime = startTime;
		this.endTime = endTime;
		this.timeValueData = timeValueData;
	}

	public double getStartTime() {
		return startTime;
	}

	public double getEndTime() {
		return endTime;
	}

	public TimeValueFragment getRelativeTimeValueData() {
		return timeValueData;
	}
}
