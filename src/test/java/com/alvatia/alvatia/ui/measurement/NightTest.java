/*
 * One end-to-end Robolectric test of a night: sign in, start measuring with the simulated bed
 * sensor, set an alarm in the time picker, let it ring, snooze it, dismiss it from the
 * notification, and end the night. The steps depend on each other in order: the alarm can only be
 * set once analysis has started, and the night is stopped only after the sensor has delivered
 * MINUTES of data. Robolectric's main looper is advanced to reach the alarm time. The notification
 * helper reads the foreground notification that AlvatiaService last posted. The backup check uses
 * the stub server inherited from WithCloud.
 */
package com.alvatia.alvatia.ui.measurement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.alvatia.alvatia.AlvatiaService;
import com.alvatia.alvatia.AppLauncher;
import com.alvatia.alvatia.AppServices;
import com.alvatia.alvatia.R;
import com.alvatia.alvatia.WithCloud;
import com.alvatia.alvatia.alarm.AlarmController;
import com.alvatia.alvatia.alarm.AlarmRegistry;
import com.alvatia.alvatia.ui.AlarmDismissActivity;
import com.alvatia.alvatia.ui.MainActivity;
import com.alvatia.alvatia.ui.TimePickerDialogFragment;
import com.alvatia.framework.codec.CalendarDate;
import com.alvatia.framework.measurement.MeasurementManager;
import com.alvatia.sensor.SensorIdentifier;
import com.alvatia.sensor.SensorManager;
import com.alvatia.stubs.sensor.SimulatedBedSensor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotification;
import org.robolectric.shadows.util.DataSource;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;

/**
 * A night measured from the measurement screen with the simulated sensor, with an alarm that rings,
 * is snoozed and is dismissed from the notification; the night then shows in the calendar and is
 * backed up.
 */
@RunWith(RobolectricTestRunner.class)
public class NightTest extends WithCloud {

    /**
     * The simulated night's length in minutes. Stopping waits until the sensor reports MINUTES
     * times 60 seconds.
     */
    private static final int MINUTES = 10;


    @Test
    public void nightWithItsAlarmShowsInTheCalendar() throws Exception {
        // Signed in as the welcome leaves it, so that the night is backed up.
        String userId = signedIn("ann@example.org");
        SimulatedBedSensor sensor = SimulatedBedSensor.install(false).minutes(MINUTES).speed(40);
        SensorManager.getInstance().enableBluetooth();
        // A sensor identifier is serialized as address, name and a flag joined by bars. The wizard
        // test expects the same form after a sensor is picked.
        AppServices.getUserSettings().setLastUsedSensor(SensorIdentifier.parse(sensor.address() + "|" + sensor.name() + "|false"));
        // The phone plays the Basic alarm's sound (2.5 s, looped).
        Context context = RuntimeEnvironment.getApplication();
        // Robolectric's media shadows play nothing on their own, so the duration is registered
        // under the same resource URI the app opens for the Basic sound.
        DataSource basic = DataSource.toDataSource(context, Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.alarm_basic));
        ShadowMediaPlayer.addMediaInfo(basic, new ShadowMediaPlayer.MediaInfo(2500, 0));
        ShadowMediaMetadataRetriever.addMetadata(basic, MediaMetadataRetriever.METADATA_KEY_DURATION, "2500");

        AppLauncher.find(AppLauncher.launch(), MainActivity.class).findViewById(R.id.btn_start_sleeping).performClick();
        MeasurementActivity measurement = (MeasurementActivity) AppLauncher.next();
        MeasurementManager manager = AppServices.getMeasurementManager();
        // Waiting until analysis has started, then idling, lets the service post its measuring
        // notification before the title is checked.
        AppLauncher.idleUntil(manager::isAnalysisStarted);
        AppLauncher.idle();
        AlvatiaService service = AppLauncher.service(AlvatiaService.class);
        assertEquals(measurement.getString(R.string.notification_title_measuring), notification(service).getContentTitle());

        // The Basic alarm clock, set three minutes ahead with the time picker.
        ((Spinner) measurement.findViewById(R.id.alarm_clock)).setSelection(1);
        AppLauncher.idle();
        // Turning the alarm on opens the time picker, which is found by its fragment tag.
        measurement.findViewById(R.id.alarm_enabled).performClick();
        AppLauncher.idle();
        AlertDialog dialog = (AlertDialog) ((TimePickerDialogFragment) measurement.getSupportFragmentManager()
                .findFragmentByTag("com.alvatia.alvatia.ui.TimePickerDialogFragment.TAG")).getDialog();
        // Only the hour and minute are set, so the seconds are dropped. For example, at 10:15:40
        // the picker gets 10:18, which is about 140 seconds ahead.
        Calendar alarmTime = Calendar.getInstance();
        alarmTime.add(Calendar.MINUTE, 3);
        TimePicker picker = (TimePicker) dialog.findViewById(R.id.time_picker);
        picker.setCurrentHour(alarmTime.get(Calendar.HOUR_OF_DAY));
        picker.setCurrentMinute(alarmTime.get(Calendar.MINUTE));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppLauncher.idle();
        AlarmController alarm = AlarmRegistry.getInstance();
        assertTrue(alarm.isActive());
        // The label uses a 12-hour clock in US form, such as 10:18 PM, and the same string appears
        // in the notification text.
        String shown = new SimpleDateFormat("h:mm a", Locale.US).format(alarmTime.getTime());
        assertEquals(shown, ((TextView) measurement.findViewById(R.id.alarm_time)).getText().toString());
        assertEquals(measurement.getString(R.string.notification_content_alarm_set_for, shown), notification(service).getContentText());

        // It rings at its time (Robolectric's clock moves on), and is snoozed on its screen.
        for (int seconds = 0; !alarm.isRinging(); seconds++) {
            assertTrue(seconds < 200);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        AlarmDismissActivity ringing = (AlarmDismissActivity) AppLauncher.next();
        assertEquals(measurement.getString(R.string.notification_content_alarm_ringing), notification(service).getContentText());
        ringing.findViewById(R.id.snooze_view).performClick();
        AppLauncher.idle();
        assertTrue(alarm.isSnoozing());
        assertTrue(ringing.isFinishing());

        // Dismissed from the notification.
        Notification snoozed = shadowOf(service).getLastForegroundNotification();
        assertEquals(measurement.getString(R.string.notification_action_dismiss), snoozed.actions[0].title);
        snoozed.actions[0].actionIntent.send();
        AppLauncher.next();
        assertFalse(alarm.isActive());
        // Dismissing the alarm also unchecks the alarm switch on the measurement screen.
        assertFalse(((CompoundButton) measurement.findViewById(R.id.alarm_enabled)).isChecked());

        // The night measured, it is ended on the screen and shows in the calendar.
        AppLauncher.idleUntil(() -> sensor.nightSeconds() >= MINUTES * 60);
        measurement.findViewById(R.id.btn_stop_measuring).performClick();
        AppLauncher.idleUntil(measurement::isFinishing);
        AppLauncher.next();
        MainActivity main = AppLauncher.latest(MainActivity.class);
        CalendarDate night = AlvatiaService.getCurrentSleepDate();
        // Exactly one sleep session is stored, under the date the service recorded for the night.
        assertEquals(Collections.singletonList(night), manager.getSleepSessions());
        ViewPager days = (ViewPager) main.findViewById(R.id.view_pager);
        assertTrue(days.isShown());
        assertEquals(1, days.getAdapter().getCount());
        // Once the measurement has ended, the service must have left the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());

        // Its tips are chosen and it is backed up.
        assertTrue(AppServices.getTipsManager().hasTipsForDay(night));
        // The backup is checked by polling the stub server until it holds one night for this user.
        AppLauncher.idleUntil(() -> server.nights(userId).size() == 1);
    }

    private static ShadowNotification notification(AlvatiaService service) {
        return shadowOf(shadowOf(service).getLastForegroundNotification());
    }
}
