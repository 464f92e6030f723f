/*
 * Timing values for the alarm: snoozeTime and autoSnoozeTime are in seconds, and autoSnoozeCount
 * is how many unanswered ringings end it. Zero or negative values fail a JUnit assertion in the
 * constructor.
 */
package com.alvatia.alvatia.alarm;

import junit.framework.Assert;

public class AlarmSettings {

    public final int snoozeTime;
    public final int autoSnoozeTime;
    public final int autoSnoozeCount;

    public AlarmSettings(int snoozeTime, int autoSnoozeTime, int autoSnoozeCount) {
        Assert.assertTrue("Snooze time must be a positive number", snoozeTime > 0);
        Assert.assertTrue("Auto snooze time must be a positive number", autoSnoozeTime > 0);
        Assert.assertTrue("Auto snooze count must be a positive number", autoSnoozeCount > 0);

        this.snoozeTime = snoozeTime;
        this.autoSnoozeTime = autoSnoozeTime;
        this.autoSnoozeCount = autoSnoozeCount;
    }
}
