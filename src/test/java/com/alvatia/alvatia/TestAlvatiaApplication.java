/*
 * Resets process-wide static state by reflection, then runs the real onCreate so that it builds
 * new singletons, then sizes the storage. The reset must come before super.onCreate, or the app
 * would pick up the previous test's objects.
 */
package com.alvatia.alvatia;

import android.support.v4.content.LocalBroadcastManager;

import com.alvatia.alvatia.alarm.AlarmRegistry;
import com.alvatia.framework.measurement.MeasurementManager;
import com.alvatia.sensor.SensorManager;
import com.alvatia.sensoranalytics.SensorAnalyticsReporter;

import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app as Robolectric starts it for every test. Robolectric keeps the classes of one sandbox
 * from test to test, so the app-wide singletons an earlier test made are cleared first, and each
 * test starts the app afresh.
 */
public class TestAlvatiaApplication extends AlvatiaApplication {

    @Override
    public void onCreate() {
        for (Class<?> singleton : new Class<?>[] {AppServices.class, ErrorDialogLauncher.class,
                AlarmRegistry.class, SensorManager.class, SensorAnalyticsReporter.class}) {
            // Each listed class keeps its singleton in a static field named instance.
            ReflectionHelpers.setStaticField(singleton, "instance", null);
        }
        // the local broadcasts (receivers an earlier test's screens left registered)
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // and the service's state
        ReflectionHelpers.setStaticField(AlvatiaService.class, "analysisError", MeasurementManager.ErrorType.NONE);
        // CalendarTest sets this date to steer which night opens, so it has to start as null.
        ReflectionHelpers.setStaticField(AlvatiaService.class, "currentSleepDate", null);
        super.onCreate();
        // Robolectric's phone reports no free storage; give it 400 MB, as a phone has.
        ShadowStatFs.registerStats(getFilesDir(), 100000, 100000, 100000);
    }
}
