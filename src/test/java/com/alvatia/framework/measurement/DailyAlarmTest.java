/*
 * Checks that DailyAlarm.nextTrigger gives the seconds from a time to the alarm, counted down to
 * zero and then negative once the alarm has passed. An alarm created after that day's alarm time
 * counts to the following day's alarm.
 */
package com.alvatia.framework.measurement;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Calendar;

public class DailyAlarmTest {

    @Test
    public void countsDownToTheAlarmAndBelowZeroOnceItHasPassed() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(2024, Calendar.JANUARY, 10, 6, 59, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Epoch seconds of 6:59:00 local time with milliseconds zeroed, so the differences below
        // are whole seconds.
        double sixFiftyNine = calendar.getTimeInMillis() / 1000.0;

        DailyAlarm alarm = new DailyAlarm(7, 0, 0, sixFiftyNine);
        // At 6:59 the 7:00 alarm is 60 s away.
        assertEquals(60, alarm.nextTrigger(sixFiftyNine), 0);
        // At 7:01 and 7:30 the result is -60 and -1800: it stays on this day's alarm instead of
        // moving to the next day.
        assertEquals(-60, alarm.nextTrigger(sixFiftyNine + 120), 0);
        assertEquals(-1800, alarm.nextTrigger(sixFiftyNine + 1860), 0);

        // set after the day's alarm time, it is the next day's alarm
        assertEquals(23 * 3600, new DailyAlarm(7, 0, 0, sixFiftyNine + 3660).nextTrigger(sixFiftyNine + 3660), 0);
    }
}
