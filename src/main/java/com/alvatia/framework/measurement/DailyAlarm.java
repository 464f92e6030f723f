/*
 * Counts, from a time in epoch seconds, the seconds left until a fixed local time of day. Each
 * nextTrigger call is compared with the previous one; once the alarm time has been passed, it
 * returns a negative count instead of moving on to the next day.
 */
package com.alvatia.framework.measurement;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DailyAlarm implements AlarmTrigger {

	private int hour;
	private int minute;
	private int second;
	private double lastTime;
	private double nextAlarm;

	/**
	 * Hour, minute and second are range-checked; the first reference time and a non-negative
	 * countdown are stored for the next comparison.
	 */
	public DailyAlarm(int aHour, int aMinute, int aSecond, double currentTime) {

		if ((aHour < 0) || (aHour > 23)) {
			throw new IllegalArgumentException(
					"Hours should be an integer from 0 to 23.");
		}

		if ((aMinute < 0) || (aMinute > 59)) {
			throw new IllegalArgumentException(
					"Minutes should be an integer from 0 to 59.");
		}

		if ((aSecond < 0) || (aSecond > 59)) {
			throw new IllegalArgumentException(
					"Seconds should be an integer from 0 to 59.");
		}

		hour = aHour;
		minute = aMinute;
		second = aSecond;

		this.lastTime = currentTime;

		this.nextAlarm = secondsUntilTime(currentTime);
	}

	@Override
	public double nextTrigger(double currentTime) {

		double result = secondsUntilAlarm(currentTime);

		this.lastTime = currentTime;
		this.nextAlarm = result;

		return result;
	}

	/**
	 * Uses the default time zone and keeps the current milliseconds, so the result is whole
	 * seconds from zero up to about a day. Example: now 22:30, alarm 07:00; today's 07:00 is
	 * earlier, so a day is added and the result is 30600.
	 */
	private long secondsUntilTime(double currentTime) {
		long currentTimeMillis = (long) (currentTime * 1000);

		Calendar currentTimeCal = GregorianCalendar.getInstance();
		currentTimeCal.setTime(new Date(currentTimeMillis));

		Calendar nextAlarmTime = GregorianCalendar.getInstance();
		nextAlarmTime.setTime(new Date(currentTimeMillis));

		nextAlarmTime.set(GregorianCalendar.HOUR_OF_DAY, hour);
		nextAlarmTime.set(GregorianCalendar.MINUTE, minute);
		nextAlarmTime.set(GregorianCalendar.SECOND, second);

		if (nextAlarmTime.getTimeInMillis() < currentTimeCal.getTimeInMillis()) {
			nextAlarmTime.add(GregorianCalendar.DAY_OF_MONTH, 1);
		}

		long result = (nextAlarmTime.getTimeInMillis() - currentTimeCal
				.getTimeInMillis()) / 1000;
		return result;
	}

	/**
	 * Example with alarm 07:00: previous call 06:55 (300 s left, under 6 h), now 07:05 (86100 s,
	 * over 18 h), so the result is 86100 - 86400 = -300. Later calls stay negative because
	 * nextAlarm is below zero, e.g. 07:10 gives -600.
	 */
	private long secondsUntilAlarm(double currentTime) {

		long result = secondsUntilTime(currentTime);

		if (shouldAdvanceDay(currentTime)) {
			result -= 24 * 60 * 60;
		}

		return result;
	}

	// true when time0 lay less than 6 h before the alarm and time1 more than
	// 18 h before it, i.e. the alarm time passed between the two
	private boolean spansSleepWindow(double time0, double time1) {

		long secondsTo0 = secondsUntilTime(time0);
		long secondsTo1 = secondsUntilTime(time1);

		boolean result = secondsTo0 < (6 * 60 * 60)
				&& secondsTo1 > (18 * 60 * 60);

		return result;
	}

	private boolean shouldAdvanceDay(double currentTime) {
		return (this.nextAlarm < 0)
				|| spansSleepWindow(this.lastTime, currentTime);
	}
}
