/*
 * Holds a time of day as hour, minute and second, checks each on construction, converts it to a
 * 12-hour clock with an AM flag, compares by all three fields and formats it as HH:mm:ss.
 */
package com.alvatia.alvatia.alarm;

import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * Immutable time of day. The constructors reject any field out of range.
 */
public class TimeOfDay {

    public final int hour;
    public final int minute;
    public final int second;

    public TimeOfDay(int hour, int minute) {
        // The two-argument form sets seconds to 0, so 7, 30 equals 7, 30, 0.
        this(hour, minute, 0);
    }

    public TimeOfDay(int hour, int minute, int second) {
        // Fields are checked in order, so hour 24 with minute 60 throws only the hour error.
        boolean valid = hour >= 0 && hour <= 23;
        if (!valid) {
            throw new IllegalArgumentException("Hour should be an integer from 0 to 23.");
        }

        valid = minute >= 0 && minute <= 59;
        if (!valid) {
            throw new IllegalArgumentException("Minute should be an integer from 0 to 59.");
        }

        valid = second >= 0 && second <= 59;
        if (!valid) {
            throw new IllegalArgumentException("Second should be an integer from 0 to 59.");
        }

        this.hour = hour;
        this.minute = minute;
        this.second = second;
    }

    /**
     * Maps 0 to 12, 13 to 1, and 12 to 12.
     */
    public int getHour12() {
        if (hour == 0) {
            return 12;
        } else {
            // Hours 13 to 23 drop by 12, and 1 to 12 stay as they are.
            return hour > 12 ? hour - 12 : hour;
        }
    }

    public boolean isAm() {
        // Hours 0 to 11 count as AM, so 12 is PM.
        return hour >= 0 && hour < 12;
    }

    @Override
    public boolean equals(Object o) {
        // A null or any non-TimeOfDay argument fails the instanceof check and gives false.
        return o instanceof TimeOfDay && ((TimeOfDay) o).hour == this.hour
                && ((TimeOfDay) o).minute == this.minute
                && ((TimeOfDay) o).second == this.second;
    }

    @Override
    public String toString() {
        // Zero-pads each field: 7, 5, 0 gives "07:05:00".
        NumberFormat format = new DecimalFormat("00");
        return format.format(hour) + ":" + format.format(minute) + ":" + format.format(second);
    }
}
