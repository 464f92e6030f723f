/*
 * One Robolectric test of what happens when the saved sensor is unreachable. The sensor is
 * installed only to learn its address and name, then removed, so the measurement only reconnects
 * until ten seconds of looper time move it to the retry screen. From there, the test opens the
 * wizard and leaves it, installs the sensor again, and retries. An analysis-finished broadcast
 * carrying a connection error is then sent, and the test checks that the service notification, an
 * error dialog and the way to the wizard all follow from it. The title helper reads the service's
 * last foreground notification.
 */
package com.alvatia.alvatia.ui.measurement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import com.alvatia.alvatia.AlvatiaService;
import com.alvatia.alvatia.AppLauncher;
import com.alvatia.alvatia.AppServices;
import com.alvatia.alvatia.R;
import com.alvatia.alvatia.ui.MainActivity;
import com.alvatia.alvatia.ui.wizard.WizardActivity;
import com.alvatia.framework.measurement.MeasurementManager;
import com.alvatia.sensor.SensorIdentifier;
import com.alvatia.sensor.SensorManager;
import com.alvatia.stubs.sensor.SimulatedBedSensor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/**
 * The measurement screen when the saved sensor can't be reached: the retry screen, its reconfigure
 * and retry; a measurement that ends with an error.
 */
@RunWith(RobolectricTestRunner.class)
public class RetryConnectionTest {

    @Test
    public void sensorOutOfReachOpensTheRetryScreen() throws Exception {
        // Installing the sensor gives a real address and name to save. Uninstalling it right away
        // leaves the saved sensor out of reach.
        SimulatedBedSensor sensor = SimulatedBedSensor.install(false);
        SimulatedBedSensor.uninstall();
        SensorManager.getInstance().enableBluetooth();
        // With the welcome turned off, the start button goes straight to the measurement screen.
        AppServices.getUserSettings().setShouldShowWelcomeScreen(false);
        AppServices.getUserSettings().setLastUsedSensor(SensorIdentifier.parse(sensor.address() + "|" + sensor.name() + "|false"));
        MeasurementManager manager = AppServices.getMeasurementManager();

        AppLauncher.find(AppLauncher.launch(), MainActivity.class).findViewById(R.id.btn_start_sleeping).performClick();
        MeasurementActivity measurement = (MeasurementActivity) AppLauncher.next();
        AlvatiaService service = AppLauncher.service(AlvatiaService.class);
        String reconnecting = measurement.getString(R.string.notification_title_reconnecting);
        // title returns null until a notification exists, and equals on the string handles that
        // null.
        AppLauncher.idleUntil(() -> reconnecting.equals(title(service)));

        // No connection within 10 s: the retry screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        AppLauncher.idleUntil(measurement::isFinishing);
        RetryConnectionActivity retry = (RetryConnectionActivity) AppLauncher.next();
        // The manager has stopped by the time the retry screen shows.
        assertFalse(manager.isRunning());

        // Reconfigure opens the wizard; leaving it keeps the retry screen.
        retry.findViewById(R.id.btn_reconfigure).performClick();
        Activity wizard = AppLauncher.next();
        assertEquals(WizardActivity.class, wizard.getClass());
        wizard.onBackPressed();
        // AppLauncher.finish returns the activity that comes back, and that must be the retry
        // screen, still open.
        assertEquals(retry, AppLauncher.finish(wizard, retry));
        assertFalse(retry.isFinishing());

        // Retry with the sensor in reach measures. When the measurement ends with an error (as the
        // measurement manager reports it), the notification and a dialog show it.
        SimulatedBedSensor.install(false);
        retry.findViewById(R.id.btn_retry).performClick();
        measurement = (MeasurementActivity) AppLauncher.next();
        AppLauncher.idleUntil(manager::isAnalysisStarted);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // The broadcast uses the manager's own action and extras. Together, the CONNECTION error
        // type and the ERROR end state mark the measurement as failed.
        measurement.sendBroadcast(new Intent("com.alvatia.framework.measurement.MeasurementManager.action.ANALYSIS_DID_FINISH")
                .putExtra("com.alvatia.framework.measurement.MeasurementManager.extra.ANALYSIS_ERROR", MeasurementManager.ErrorType.CONNECTION)
                .putExtra("com.alvatia.framework.measurement.MeasurementManager.extra.END_STATE", MeasurementManager.EndState.ERROR));
        AppLauncher.idle();
        assertEquals(MeasurementManager.ErrorType.CONNECTION, AlvatiaService.getAnalysisError());
        assertEquals(measurement.getString(R.string.notification_title_error), title(service));
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(measurement.getString(R.string.measurement_connection_lost_error_msg), shadowOf(error).getMessage().toString());
        // The dialog's positive button opens the wizard and resets the service's error to NONE.
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(WizardActivity.class, AppLauncher.next().getClass());
        assertEquals(MeasurementManager.ErrorType.NONE, AlvatiaService.getAnalysisError());
        // The test cancels the measurement and waits until it has stopped, so it does not keep
        // running after the test ends.
        manager.cancel();
        AppLauncher.idleUntil(() -> !manager.isRunning());
    }

    /** The title of the service's notification, if it shows one. */
    private static CharSequence title(AlvatiaService service) {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        return notification != null ? shadowOf(notification).getContentTitle() : null;
    }
}
