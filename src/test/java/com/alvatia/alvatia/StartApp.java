/*
 * Runs the app as a hands-on session rather than a check. The simulated sensor is installed and
 * Bluetooth turned on before the first launch, so the app finds a sensor. The second launch only
 * serves to press Back on its top screen, and the third records the screens that follow.
 */
package com.alvatia.alvatia;

import android.app.Activity;

import com.alvatia.sensor.SensorManager;
import com.alvatia.stubs.sensor.SimulatedBedSensor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

/**
 * Starts the app in Robolectric, its host here, as the README says: the cloud replacement runs on
 * a localhost port, the simulated bed sensor is in range, and the app opens from its launcher
 * entry. The first run reaches the welcome; once the welcome is done (Back), a start reaches the
 * calendar. Each screen opened is written to target/screens/. Not part of the test suite (its
 * name does not end in Test); run it with
 * mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends WithCloud {

    @Test
    public void run() throws Exception {
        SimulatedBedSensor.install(false);
        SensorManager.getInstance().enableBluetooth();
        screenshots("1", AppLauncher.launch());
        AppLauncher.top(AppLauncher.launch()).onBackPressed();
        screenshots("2", AppLauncher.launch());
    }

    private static void screenshots(String run, List<Activity> opened) throws Exception {
        for (int i = 0; i < opened.size(); i++) {
            Activity activity = opened.get(i);
            // Finishing activities are skipped, so only the screens still showing are captured,
            // named by run, order and class.
            if (!activity.isFinishing()) {
                File file = AppLauncher.screenshot(activity, run + "-" + i + "-" + activity.getClass().getSimpleName());
                System.out.println("Screen: " + file);
            }
        }
    }
}
