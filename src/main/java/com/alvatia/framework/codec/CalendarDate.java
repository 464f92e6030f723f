/*
 * Immutable calendar day held as year, month and day, convertible to and from a YYYYMMDD int, a
 * Calendar and a YYYY-MM-DD string. Every constructor ends in validate, which rebuilds a Calendar
 * from the fields and rejects values that the lenient calendar would roll over. Day arithmetic
 * goes through toCalendar, so it follows the default time zone's calendar, while ordering,
 * equality and hashing all use toInt.
 */
package com.alvatia.framework.codec;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class CalendarDate implements Comparable {

    private final int year;
    /**
     * Runs 1 to 12, unlike Calendar's zero-based MONTH field.
     */
    private final int month;
    private final int day;

    public int compareTo(Object date) {
        return compareDate((CalendarDate)date);
    }

    public static CalendarDate now() {
        final Calendar nowCalendar = GregorianCalendar.getInstance();
        return new CalendarDate(nowCalendar);
    }

    public static CalendarDate parse(String date) {
        try {
            // Only the shape is checked here; a non-digit is caught later as a
            // NumberFormatException and rethrown as IllegalArgumentException.
            if (date.length() != 10 || date.charAt(4) != '-' || date.charAt(7) != '-') {
                throw new IllegalArgumentException("String must be formatted YYYY-MM-DD");
            }
            final String dateString = date.replace("-", "");
            // Catches extra dashes elsewhere in the string, which replace strips, leaving fewer
            // than eight characters.
            if (dateString.length() != 8) {
                throw new IllegalArgumentException("String must be formatted YYYY-MM-DD");
            }
            final int intDate = Integer.parseInt(dateString);
            return new CalendarDate(intDate);
        }
        catch(NumberFormatException e) {
            throw new IllegalArgumentException("Invalid string format: " + date);
        }
    }

    public CalendarDate(Calendar calendar) {
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH)+1; // Month value is zero based
        day = calendar.get(Calendar.DAY_OF_MONTH);

        validate();
    }

    public CalendarDate(int date) {

        // The digits are split by place value: the last two are the day, the two before them the
        // month, and the rest the year.
        this.year = date / 10000;
        this.month = (date - year*10000) / 100;
        this.day = date - year*10000 - month*100;

        validate();
    }

    public int toInt() {
        return year * 10000 + month * 100 + day;
    }

    public Calendar toCalendar() {
        final Calendar calendar = GregorianCalendar.getInstance();
        // clear zeroes the time fields, so the result is midnight in the default zone and
        // comparisons and day counts depend on the date alone.
        calendar.clear();
        calendar.getTime(); // Needed because Calendar is lazy evaluated
        calendar.set(year, month-1, day); // Usually the month value is zero based so we have to adjust "our" month variable
        return calendar;
    }

    public CalendarDate plusDays(int daysToAdd) {
        final Calendar calendar = toCalendar();
        calendar.add(Calendar.DAY_OF_MONTH, daysToAdd);
        return new CalendarDate(calendar);
    }

    /**
     * Returns the absolute number of days by ordering the two calendars so the count always runs
     * forward; equal dates give 0.
     */
    public long daysBetween(CalendarDate otherDate) {
        final Calendar thisCal = toCalendar();
        final Calendar otherCal = otherDate.toCalendar();

        if (thisCal.getTimeInMillis() < otherCal.getTimeInMillis()) {
            return countDaysBetween(thisCal, otherCal);
        }
        else {
            return countDaysBetween(otherCal, thisCal);
        }
    }

    public int compareDate(CalendarDate otherDate) {
        // Integer order matches date order because month and day each fill exactly two decimal
        // places.
        return Integer.valueOf(toInt()).compareTo(otherDate.toInt());
    }

    @Override
    public boolean equals(Object other) {
        return (other instanceof CalendarDate) && ((CalendarDate)other).toInt() == this.toInt();
    }

    @Override
    public int hashCode() {
        return toInt();
    }

    @Override
    public String toString() {
        // Locale.US keeps ASCII digits, and zero padding makes the output readable by parse for
        // four-digit years.
        return String.format(Locale.US, "%04d-%02d-%02d", year, month, day);
    }

    private static long countDaysBetween(Calendar beforeDate, Calendar afterDate) {
        long daysBetween = 0;
        // Steps one day at a time, so cost grows with the distance; adding DAY_OF_MONTH keeps the
        // wall-clock time at midnight across daylight-saving shifts.
        final Calendar currentDate = (Calendar)beforeDate.clone();
        while (currentDate.before(afterDate)) {
            currentDate.add(Calendar.DAY_OF_MONTH, 1);
            daysBetween++;
        }
        return daysBetween;
    }

    /**
     * Validate the year, month and day values. Throw an exception if invalid.
     */
    private void validate() {
        // The lenient calendar rolls out-of-range fields over, so a mismatch exposes them: day 31
        // in a 30-day month lands in the next month and fails the month check, and month 13 lands
        // in the next year and fails the year check.
        final Calendar calendar = toCalendar();

        if (calendar.get(Calendar.YEAR) != year) {
            throw new IllegalArgumentException("Invalid year value: " + year + ". " +
                    "year:" + year + " " +
                    "month:" + month + " " +
                    "day:" + day + " " +
                    "calendar:" + calendar.toString());
        }

        if (calendar.get(Calendar.MONTH) + 1 != month) {
            throw new IllegalArgumentException("Invalid month value: " + month + ". " +
                    "year:" + year + " " +
                    "month:" + month + " " +
                    "day:" + day + " " +
                    "calendar:" + calendar.toString());
        }

        if (calendar.get(Calendar.DAY_OF_MONTH) != day) {
            throw new IllegalArgumentException("Invalid day value: " + day + ". " +
                    "year:" + year + " " +
                    "month:" + month + " " +
                    "day:" + day + " " +
                    "calendar:" + calendar.toString());
        }

        // Years above 2100 survive the round trip but are still rejected.
        if (year > 2100) {
            throw new IllegalArgumentException("Too big year value: " + year + ". " +
                    "year:" + year + " " +
                    "month:" + month + " " +
                    "day:" + day + " " +
                    "calendar:" + calendar.toString());
        }
    }
}
