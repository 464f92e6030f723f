/*
 * Immutable record of one sleep entry: a date string, a time zone, time and session ranges, named
 * numeric properties, time-value tracks, tags, tip numbers and an "updated" string.
 * SleepDataListValidator requires that none of the object fields is null. It also requires that
 * date parses as a CalendarDate, that updated parses as a double, and that each range starts no
 * later than it ends.
 */
package com.alvatia.framework.cloud.cloudapi.model;

import java.util.Map;

public class SleepData {

	public final String date;
	public final String timezone;
	public final double startTimestamp;
	public final double endTimestamp;
	public final double sessionRangeStart;
	public final double sessionRangeEnd;
	public final Map<String, Float> properties;
	public final Map<String, TimeValueTrack> timeValueTracks;
	public final String[] tags;
	public final int[] tips;
	public final String updated;

	public SleepData(String date, String timezone, double startTimestamp, double endTimestamp,
					 double sessionRangeStart, double sessionRangeEnd, Map<String, Float> properties,
					 Map<String, TimeValueTrack> timeValueTracks, String[] tags, int[] tips,
					 String updated) {

		this.date = date;
		this.timezone = timezone;
		this.startTimestamp = startTimestamp;
		this.endTimestamp = endTimestamp;
		this.sessionRangeStart = sessionRangeStart;
		this.sessionRangeEnd = sessionRangeEnd;
		this.properties = properties;
		this.timeValueTracks = timeValueTracks;
		this.tags = tags;
		this.tips = tips;
		this.updated = updated;
	}
}
