/*
 * Immutable holder for the alarm time that is handed to the native alarm trigger when it is built.
 */
package com.alvatia.framework.analysis;

public class AlarmTriggerSettings {

    private final double alarmTime;

    public AlarmTriggerSettings(double alarmTime) {
        this.alarmTime = alarmTime;
    }

    public double getAlarmTime() {
        return alarmTime;
    }
}
