/*
 * Immutable feedback report that pairs the caller's text, email, date, build and session range
 * with details of the device. The constructor fills in the device details itself, so every report
 * carries the time zone, hardware model and OS version of the device that built it.
 */
package com.alvatia.framework.cloud.cloudapi.model;

import com.alvatia.framework.codec.AppInfo;
import com.alvatia.framework.codec.CalendarDate;

import java.util.GregorianCalendar;

public class Feedback {

	public final String feedbackText;
	public final String email;
	public final CalendarDate date;
	public final String timezone;
	public final String softwareVersion;
	public final String softwareBuild;
	public final String deviceHardwareModel;
	public final String deviceOs;
	public final String deviceOsVersion;
	public final double sessionRangeStart;
	public final double sessionRangeEnd;

	public Feedback(
			String feedbackText,
			String email,
			CalendarDate date,
			String softwareVersion,
			String softwareBuild,
			double sessionRangeStart,
			double sessionRangeEnd) {

		this.feedbackText = feedbackText;
		this.email = email;
		this.date = date;
		// Taken from the default time zone at construction time, so a report built before a zone
		// change keeps the old ID.
		this.timezone = GregorianCalendar.getInstance().getTimeZone().getID();
		this.softwareVersion = softwareVersion;
		this.softwareBuild = softwareBuild;
		this.deviceHardwareModel = AppInfo.getHardwareModel();
		// Fixed to "Android" for every instance; only the OS version is read from the device.
		this.deviceOs = "Android";
		this.deviceOsVersion = AppInfo.getOsVersion();
		this.sessionRangeStart = sessionRangeStart;
		this.sessionRangeEnd = sessionRangeEnd;
	}
}
