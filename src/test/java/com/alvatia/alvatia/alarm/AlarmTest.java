/*
 * Works on the real alarm singleton and advances Robolectric's main-looper clock instead of
 * waiting. setUp makes the default sound fail to load and records every alarm event broadcast in
 * order, so tests can check both how the media player is used and the exact event sequence. Tests
 * start the alarm with ringInAMinute, which steps the clock until it rings.
 */
package com.alvatia.alvatia.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.CompoundButton;
import android.widget.TimePicker;

import com.alvatia.alvatia.AppLauncher;
import com.alvatia.alvatia.AppServices;
import com.alvatia.alvatia.R;
import com.alvatia.alvatia.ui.AlarmDismissActivity;
import com.alvatia.alvatia.ui.MainActivity;
import com.alvatia.alvatia.ui.TimePickerDialogFragment;
import com.alvatia.alvatia.ui.measurement.MeasurementActivity;
import com.alvatia.alvatia.ui.view.AlarmDismissScrollView;
import com.alvatia.sensor.SensorIdentifier;
import com.alvatia.sensor.SensorManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * The alarm's rules, on the alarm the app creates: its "no sound" clock (the default), its
 * auto-snoozes, the smart trigger and the swipe on the alarm screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Event codes from the alarm's broadcasts, in the order they arrived.
     */
    private final List<Integer> events = new ArrayList<>();
    private SmartAlarmController alarm;

    @Before
    public void setUp() {
        // The phone can't play the "no sound" clock's resource 0.
        ShadowMediaPlayer.addException(DataSource.toDataSource(context,
                Uri.parse("android.resource://" + context.getPackageName() + "/0")), new IOException("No resource 0"));
        // The receiver runs on the main looper, so events land in the list as idle advances the
        // clock.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                events.add(intent.getIntExtra("com.alvatia.alvatia.alarm.Alarm.extra.ALARM_EVENT", 0));
            }
        }, new IntentFilter("com.alvatia.alvatia.alarm.Alarm.action.ALARM_EVENT_OCCURRED"));
        // A new instance for each test, because the test application clears the registry's
        // singleton at start.
        alarm = AlarmRegistry.getInstance();
    }

    @Test
    public void noSoundAlarmRingsUntilDismissedAndRetriesItsSoundFromTwoSeconds() {
        // Counts the media players created; a new one appears with each try at the sound. Past 30
        // the listener fails the test, so a retry loop without delay ends the test instead of
        // hanging it.
        int[] plays = {0};
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            if (++plays[0] > 30) {
                throw new AssertionError("The sound is retried at once");
            }
        });
        ringInAMinute();
        assertEquals(1, plays[0]);
        // The first player came at ring time; the next comes 2 seconds later, then another 4
        // seconds after that.
        idle(2);
        assertEquals(2, plays[0]);
        idle(4);
        assertEquals(3, plays[0]);
        // Without a sound to time it, it doesn't snooze by itself.
        idle(300);
        assertTrue(alarm.isRinging());

        alarm.snooze();
        // It rings again after 540 seconds of snooze, and the retry delay starts over: nothing
        // after 1 second, one more player after 2.
        idle(540);
        assertTrue(alarm.isRinging());
        int played = plays[0];
        idle(1);
        assertEquals(played, plays[0]);
        idle(1);
        assertEquals(played + 1, plays[0]);
        alarm.dismiss();
        assertFalse(alarm.isActive());
    }

    @Test
    public void aSoundThatFailedToLoadStopsWithoutTouchingItsPlayer() {
        // The phone refuses stop() on a player that has no sound loaded.
        ShadowMediaPlayer.setCreateListener((player, shadow) ->
                shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
        ringInAMinute();
        alarm.dismiss();
        assertFalse(alarm.isActive());
    }

    @Test
    public void autoSnoozesUpToItsCountThenStops() {
        // Each loop round idles 60 and then 30 seconds, matching the two durations in these
        // settings; one manual snooze comes between, and afterwards exactly ten events are
        // expected and the alarm is inactive.
        alarm.setSettings(new AlarmSettings(60, 30, 3));
        ringInAMinute();
        events.clear();
        idle(30);
        idle(60);
        alarm.snooze();
        AppLauncher.idle();
        for (int i = 0; i < 3; i++) {
            idle(60);
            idle(30);
        }
        assertEquals(Arrays.asList(7, 4, 6, 4, 7, 4, 7, 4, 8, 3), events);
        assertFalse(alarm.isActive());
    }

    @Test
    public void smartTriggerRingsOnlyWithTheSmartAlarmOnAndTheSwipeDismisses() throws Exception {
        // With Bluetooth on, the welcome skipped and a last used sensor set, Start sleeping opens
        // the measurement screen.
        SensorManager.getInstance().enableBluetooth();
        AppServices.getUserSettings().setShouldShowWelcomeScreen(false);
        AppServices.getUserSettings().setLastUsedSensor(SensorIdentifier.parse("00:07:80:5A:1E:01|alvatia 5A1E01|false"));
        AppLauncher.find(AppLauncher.launch(), MainActivity.class).findViewById(R.id.btn_start_sleeping).performClick();
        MeasurementActivity measurement = (MeasurementActivity) AppLauncher.next();
        CompoundButton alarmSwitch = (CompoundButton) measurement.findViewById(R.id.alarm_enabled);
        // Switched on, the alarm waits for its time: cancelling the time picker leaves it off.
        alarmSwitch.performClick();
        timePicker(measurement).cancel();
        AppLauncher.idle();
        assertFalse(alarmSwitch.isChecked());
        alarmSwitch.performClick();
        AlertDialog picker = timePicker(measurement);
        Calendar time = Calendar.getInstance();
        time.add(Calendar.MINUTE, 30);
        ((TimePicker) picker.findViewById(R.id.time_picker)).setCurrentHour(time.get(Calendar.HOUR_OF_DAY));
        ((TimePicker) picker.findViewById(R.id.time_picker)).setCurrentMinute(time.get(Calendar.MINUTE));
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppLauncher.idle();

        Intent trigger = new Intent("com.alvatia.framework.measurement.MeasurementManager.action.SMART_ALARM_TRIGGERED");
        // The smart trigger is ignored while the smart alarm is off; after the smart alarm button
        // turns on setting 0, the same broadcast makes it ring.
        context.sendBroadcast(trigger);
        AppLauncher.idle();
        assertFalse(alarm.isRinging());
        measurement.findViewById(R.id.smart_alarm).performClick();
        assertTrue(AppServices.getUserSettings().isSmartAlarmSetting(0));
        context.sendBroadcast(trigger);
        AppLauncher.idle();
        assertTrue(alarm.isRinging());

        AlarmDismissActivity ringing = (AlarmDismissActivity) AppLauncher.next();
        AlarmDismissScrollView swipe = (AlarmDismissScrollView) ringing.findViewById(R.id.alarm_dismiss_screen);
        // Lifting the finger with the scroll at position 0 is what dismisses here; it also
        // finishes the alarm screen.
        swipe.scrollTo(0, 0);
        long now = SystemClock.uptimeMillis();
        swipe.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        AppLauncher.idle();
        assertFalse(alarm.isActive());
        assertTrue(ringing.isFinishing());
        // Cancels the measurement and waits for it to stop, so no running measurement is left
        // behind.
        AppServices.getMeasurementManager().cancel();
        AppLauncher.idleUntil(() -> !AppServices.getMeasurementManager().isRunning());
    }

    private static AlertDialog timePicker(MeasurementActivity measurement) {
        // Idles first so the dialog fragment the switch asked for is shown and can be found by its
        // tag.
        AppLauncher.idle();
        return (AlertDialog) ((TimePickerDialogFragment) measurement.getSupportFragmentManager()
                .findFragmentByTag("com.alvatia.alvatia.ui.TimePickerDialogFragment.TAG")).getDialog();
    }

    /** The alarm set a minute ahead and started; Robolectric's clock runs on until it rings. */
    private void ringInAMinute() {
        Calendar time = Calendar.getInstance();
        time.add(Calendar.MINUTE, 1);
        alarm.setAlarmTime(new TimeOfDay(time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE)));
        alarm.start();
        // Steps one second at a time; more than 60 steps fails, whether it never rang or snoozed
        // at once and so never reads as ringing.
        for (int seconds = 0; !alarm.isRinging(); seconds++) {
            assertTrue("It did not ring, or snoozed at once", seconds <= 60);
            idle(1);
        }
    }

    private static void idle(int seconds) {
        // idleFor moves the main looper's clock forward and runs every task that falls due in that
        // span, timers included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
