/*
 * Holds a single process-wide SmartAlarmController that uses the system clock. init may run only
 * once and a second call throws; getInstance returns null until init has run.
 */
package com.alvatia.alvatia.alarm;

import android.content.Context;

public class AlarmRegistry {

    private static SmartAlarmController instance = null;

    public synchronized static void init(Context context, TimeOfDay alarmTime,
            AlarmSettings settings, AlarmPlayer player) {
        if (instance != null) {
            throw new IllegalStateException("Alarm instance already initialized");
        }

        SystemTimeSource systemTimeSource = new SystemTimeSource(context);
        instance = new SmartAlarmController(context, alarmTime, settings, player,
                systemTimeSource);
    }

    public static SmartAlarmController getInstance() {
        return instance;
    }
}
