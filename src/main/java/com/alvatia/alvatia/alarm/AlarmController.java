/*
 * Runs one daily alarm on Android. start holds a partial wake lock, listens for clock changes and
 * call state, and schedules a delayed handler message for the next alarm time. When that message
 * fires, ring plays the sound unless a call is in progress and arms an auto-snooze timeout. The
 * ring task and the auto-snooze task share one handler slot, so scheduling either one cancels the
 * other. The active, ringing and snoozing flags change only through broadcastEvent, so every
 * announced event also moves the state.
 */
package com.alvatia.alvatia.alarm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.alvatia.framework.measurement.AlarmTrigger;
import com.alvatia.framework.measurement.DailyAlarm;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class AlarmController {

    protected final Context context;
    protected final TimeSource clock;
    protected AlarmPlayer player;
    protected AlarmSettings settings;

    /**
     * Rebuilt by each scheduleNextAlarm; onClockChanged compares its nextTrigger result with zero
     * to decide whether a changed clock has passed the alarm.
     */
    private AlarmTrigger scheduledAlarm;
    private TimeOfDay alarmTime;
    /**
     * The time actually scheduled: snoozes move it forward, while setAlarmTime and stop reset it
     * to alarmTime.
     */
    private TimeOfDay nextAlarmTime;
    private boolean active;
    private boolean ringing;
    private boolean snoozing;
    private int snoozeCount;
    private DelayedRunner timeoutHandler;
    private final PowerManager.WakeLock wakeLock;

    public AlarmController(Context context, TimeOfDay time, AlarmSettings settings, AlarmPlayer player,
            TimeSource clock) {
        this.context = context;
        this.player = player;
        this.clock = clock;
        this.settings = settings;
        this.alarmTime = time;
        this.nextAlarmTime = time;
        this.wakeLock = ((PowerManager) this.context.getSystemService(Context.POWER_SERVICE)).newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
    }

    /**
     * Called through timeChangeListener when the clock source reports a change. A ringing alarm is
     * left alone. Otherwise, if the moved clock has reached the scheduled time, the alarm rings at
     * once; if not, the handler delay, which was measured against the old clock, is recomputed.
     */
    protected void onClockChanged(Date now) {
        if (!isRinging()) {
            double secondsUntilAlarm = scheduledAlarm.nextTrigger(now.getTime() / 1000);

            if (secondsUntilAlarm <= 0) {
                cancelPending();

                ring();

            } else {
                scheduleNextAlarm();
            }
        }
    }

    public void start() {
        if (!this.isActive()) {
            this.wakeLock.acquire();

            this.clock.setTimeChangeListener(timeChangeListener);

            registerPhoneListener();

            // The state becomes active only when this event runs updateState, so it has to come
            // before setAlarmTime, which schedules and broadcasts only when already active.
            broadcastEvent(2); // started

            setAlarmTime(alarmTime);
        }
    }

    /**
     * Teardown mirrors start; the active flag clears only when event 3 is broadcast at the end.
     */
    public void stop() {
        if (this.isActive()) {
            cancelPending();

            this.clock.setTimeChangeListener(null);

            this.wakeLock.release();
            this.scheduledAlarm = null;
            this.player.stop();
            this.snoozeCount = 0;
            this.nextAlarmTime = this.alarmTime;

            unregisterPhoneListener();
            broadcastEvent(3); // stopped
        }
    }

    /**
     * Acts only while ringing: any non-idle call state pauses the sound and a return to idle
     * starts it again, so a call mutes the alarm without ending it.
     */
    private PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            if (isRinging()) {
                if (state != TelephonyManager.CALL_STATE_IDLE) {
                    player.stop();
                } else {
                    player.start();
                }
            }
            super.onCallStateChanged(state, incomingNumber);
        }
    };

    private void registerPhoneListener() {
        TelephonyManager telManager = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telManager != null)
            telManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    private void unregisterPhoneListener() {
        TelephonyManager telManager = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telManager != null)
            telManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
    }

    /**
     * Acts only while ringing, and resets snoozeCount so the auto-snooze limit counts from zero
     * again after a manual snooze.
     */
    public void snooze() {
        if (isRinging()) {
            snoozeCount = 0;
            startSnooze(6); // snoozed
        }
    }

    /**
     * Runs after the alarm has rung for autoSnoozeTime seconds without an answer. With
     * autoSnoozeCount 3, the first and second firings snooze (1 < 3, 2 < 3) and the third ends the
     * alarm with event 8.
     */
    private void onAutoSnoozeFired() {
        snoozeCount++;
        if (snoozeCount < settings.autoSnoozeCount) {
            startSnooze(7); // auto snoozed
        } else {
            finish(8); // snooze limit reached
        }
    }

    /**
     * Scheduling the ring task also drops the pending auto-snooze. Example: at 23:58:00 with
     * snoozeTime 300 this gives 00:03:00, which nextTriggerTime places on the next day.
     */
    private void startSnooze(int event) {
        player.stop();

        Calendar calendar = GregorianCalendar.getInstance();
        calendar.setTime(clock.now());
        calendar.add(Calendar.SECOND, settings.snoozeTime);

        this.nextAlarmTime = new TimeOfDay(calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));

        scheduleNextAlarm();

        broadcastEvent(event);
    }

    public void dismiss() {
        finish(5); // dismissed
    }

    /**
     * Only a ringing or snoozing alarm ends here, so dismiss at other times does nothing. The
     * event is broadcast before stop, which then broadcasts event 3.
     */
    private void finish(int event) {
        if (isRinging()) {
            player.stop();
        }
        if (isRinging() || isSnoozing()) {
            broadcastEvent(event);
            stop();
        }
    }

    public void setSettings(AlarmSettings settings) {
        this.settings = settings;
    }

    public void setPlayer(AlarmPlayer player) {
        boolean playing = this.player.isPlaying();
        if (playing) {
            this.player.stop();
        }

        this.player = player;

        if (playing) {
            this.player.start();
        }
    }

    /**
     * When inactive it only stores the time. When active it silences the sound and reschedules,
     * and event 1 clears ringing and snoozing.
     */
    public void setAlarmTime(TimeOfDay time) {
        this.snoozeCount = 0;
        this.alarmTime = time;
        this.nextAlarmTime = this.alarmTime;

        if (this.isActive()) {
            player.stop();

            scheduleNextAlarm();

            broadcastEvent(1); // alarm time changed
        }
    }

    public TimeOfDay getAlarmTime() {
        return this.alarmTime;
    }

    public TimeOfDay getNextAlarmTime() {
        return this.nextAlarmTime;
    }

    /**
     * During a call the sound is not started, yet the state still becomes ringing, so the phone
     * listener starts the sound when the call ends; auto-snooze is armed either way.
     */
    protected void ring() {
        boolean okayToPlay = true;
        TelephonyManager telManager = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telManager != null) {
            int state = telManager.getCallState();

            okayToPlay = (state == TelephonyManager.CALL_STATE_IDLE);
        }

        if (okayToPlay) {
            this.player.start();
        }

        scheduleAutoSnooze();

        broadcastEvent(4); // ringing
    }

    protected void broadcastEvent(int event) {
        Bundle extras = new Bundle();
        extras.putSerializable("com.alvatia.alvatia.alarm.Alarm.extra.ALARM_EVENT", event);

        Intent intent = new Intent("com.alvatia.alvatia.alarm.Alarm.action.ALARM_EVENT_OCCURRED");
        intent.putExtras(extras);

        updateState(event);

        this.context.sendBroadcast(intent);
    }

    /**
     * Every event first sets active and clears ringing and snoozing. Events without a case, such
     * as 5 dismissed, keep active true until stop sends 3.
     */
    protected void updateState(int event) {
        active = true;
        ringing = false;
        snoozing = false;

        switch (event) {
        case 3: // stopped
            active = false;
            break;

        case 4: // ringing
            ringing = true;
            break;

        case 6: // snoozed
        case 7: // auto snoozed
            snoozing = true;
            break;
        }
    }

    public boolean isActive() {
        return this.active;
    }

    public boolean isRinging() {
        return this.ringing;
    }

    public boolean isSnoozing() {
        return this.snoozing;
    }

    /**
     * The delay is in milliseconds from now, and scheduleDelayed replaces whatever task was
     * pending. scheduledAlarm is rebuilt from the same time of day and the current time in
     * seconds.
     */
    private void scheduleNextAlarm() {
        Date triggerTime = nextTriggerTime(nextAlarmTime);
        long delay = triggerTime.getTime() - clock.now().getTime();

        scheduleDelayed(new Runnable() {
            @Override
            public void run() {
                ring();
            }
        }, delay);

        scheduledAlarm = new DailyAlarm(nextAlarmTime.hour, nextAlarmTime.minute,
                nextAlarmTime.second, clock.now().getTime() / 1000);
    }

    private void scheduleAutoSnooze() {
        // Seconds to milliseconds: 300 becomes 300000. In long, as Integer.MAX_VALUE (no sound)
        // would overflow int.
        long delay = settings.autoSnoozeTime * 1000L;

        scheduleDelayed(new Runnable() {
            @Override
            public void run() {
                onAutoSnoozeFired();
            }
        }, delay);
    }

    /**
     * Gives today's date at the alarm's time of day, or tomorrow if that is not after now. At
     * 22:00 an alarm of 06:30 gives tomorrow 06:30, and so does a check at exactly 06:30:00.000.
     */
    Date nextTriggerTime(TimeOfDay alarm) {
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.setTime(clock.now());
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        calendar.clear();

        int hour = alarm.hour;
        int minute = alarm.minute;
        int second = alarm.second;

        calendar.set(year, month, day, hour, minute, second);

        if (calendar.getTimeInMillis() <= clock.now().getTime()) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }

        return calendar.getTime();
    }

    /**
     * Runs its task for message 0. The no-argument Handler constructor binds it to the looper of
     * the thread that creates it in scheduleDelayed.
     */
    private static class DelayedRunner extends Handler {

        private final Runnable task;

        public DelayedRunner(Runnable task) {
            this.task = task;
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                if (task != null) {
                    task.run();
                }
            } else {
                super.handleMessage(msg);
            }
        }
    }

    private void scheduleDelayed(Runnable runnable, long delay) {
        cancelPending();
        timeoutHandler = new DelayedRunner(runnable);
        timeoutHandler.sendEmptyMessageDelayed(0, delay);
    }

    private void cancelPending() {
        if (timeoutHandler != null) {
            timeoutHandler.removeMessages(0);
            timeoutHandler = null;
        }
    }

    private TimeSource.TimeChangeListener timeChangeListener = new TimeSource.TimeChangeListener() {

        @Override
        public void onTimeChanged(Date now) {
            AlarmController.this.onClockChanged(now);
        }
    };
}
