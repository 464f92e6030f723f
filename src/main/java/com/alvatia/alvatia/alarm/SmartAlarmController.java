package com.alvatia.alvatia.alarm;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.alvatia.alvatia.AppServices;
import com.alvatia.alvatia.BroadcastReceiverProxy;

import java.util.Date;

/***
 * An alarm that, in addition to standard alarm behavior, also rings when a smart alarm
 * trigger is broadcast while the smart alarm is active.
 */
public class SmartAlarmController extends AlarmController {
    /**
     * Rings early when the measurement manager broadcasts a smart alarm trigger.
     */
    private static final IntentFilter smartAlarmFilter = new IntentFilter(
            "com.alvatia.framework.measurement.MeasurementManager.action.SMART_ALARM_TRIGGERED");

    /**
     * Listens for broadcasts from measurement manager.
     */
    private BroadcastReceiverProxy smartAlarmReceiver = new BroadcastReceiverProxy() {
        @Override
        public void handleReceive(Context context, Intent intent) {
            //ring unless the alarm is already ringing
            if (!isRinging() || isSnoozing()) {
                ring();
            }
        }
    };

    public SmartAlarmController(Context context, TimeOfDay alarmTime,
            AlarmSettings settings, AlarmPlayer alarmPlayer,
            TimeSource systemTimeSource) {
        super(context, alarmTime, settings, alarmPlayer, systemTimeSource);
    }

    @Override
    public void stop() {
        // The smart alarm stops first, while the controller is still active.
        stopSmartAlarm();
        super.stop();
    }

    public void startSmartAlarm() {
        // Smart alarm can start only on an active controller.
        if (!isSmartAlarmActive() && isActive() && AppServices.getMeasurementManager().isRunning()) {
            smartAlarmReceiver.register(this.context, smartAlarmFilter);

            syncSmartAlarmTime();

            broadcastEvent(100); // smart alarm started
        }

    }

    public void stopSmartAlarm() {
        if (isSmartAlarmActive()) {
            // Unregistering before the broadcast makes event 101 report the smart alarm as
            // disabled.
            smartAlarmReceiver.unregister(this.context);

            AppServices.getMeasurementManager().clearAlarmTime();

            broadcastEvent(101); // smart alarm stopped
        }
    }

    @Override
    protected void broadcastEvent(int event) {
        Bundle extras = new Bundle();
        extras.putSerializable("com.alvatia.alvatia.alarm.Alarm.extra.ALARM_EVENT", event);
        extras.putBoolean("com.alvatia.alvatia.alarm.SmartAlarm.extra.IS_SMART_ALARM_ENABLED", isSmartAlarmActive());

        if (isSmartAlarmActive()) {
            //seconds from now until the next alarm time
            Date currentTime = new Date();
            Date nextTrigger = nextTriggerTime(getNextAlarmTime());
            // Seconds until the next trigger. For example, 8 hours gives 28800.
            long time = (nextTrigger.getTime() - currentTime.getTime()) / 1000;

            //more than 23 hours away is reported as zero
            if (time > 3600 * 23) {
                time = 0;
            }

            extras.putLong("com.alvatia.alvatia.alarm.SmartAlarm.extra.DIFFERENCE_TO_SET_ALARM_TIME", time);
        }

        Intent intent = new Intent("com.alvatia.alvatia.alarm.Alarm.action.ALARM_EVENT_OCCURRED");
        intent.putExtras(extras);
        // Events 100 and 101 leave the state untouched. updateState would otherwise clear ringing
        // and snoozing.
        if (event != 100 && event != 101) {
            updateState(event);
        }

        this.context.sendBroadcast(intent);

        if (event == 1) {
            //alarm time changed: pass the new time on
            syncSmartAlarmTime();
        }
    }

    /**
     * Activity is tracked only by the receiver's registration.
     */
    private boolean isSmartAlarmActive() {
        return smartAlarmReceiver.isRegistered();
    }

    private void syncSmartAlarmTime() {
        if (isSmartAlarmActive()) {
            TimeOfDay alarm = getAlarmTime();
            // Only hour and minute are passed on, so seconds are dropped.
            AppServices.getMeasurementManager().setAlarmTime(alarm.hour, alarm.minute);
        }
    }
}
