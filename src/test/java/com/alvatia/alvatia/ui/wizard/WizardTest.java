/*
 * Robolectric tests of the sensor setup wizard. Setup launches the app with the welcome turned off
 * and taps start sleeping, which opens the wizard over the measurement screen on its first page.
 * toSensorPage moves forward to the sensor list and lets the scan fill it. pick then selects the
 * first entry and connects. Tests must call toSensorPage before pick, because pick uses the list
 * that toSensorPage stores. One test saves the sensor and starts the measurement. The other covers
 * Bluetooth being turned off, a failed connection and leaving the wizard with Back.
 */
package com.alvatia.alvatia.ui.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alvatia.alvatia.AppLauncher;
import com.alvatia.alvatia.AppServices;
import com.alvatia.alvatia.R;
import com.alvatia.alvatia.ui.MainActivity;
import com.alvatia.alvatia.ui.measurement.MeasurementActivity;
import com.alvatia.sensor.SensorManager;
import com.alvatia.stubs.sensor.SimulatedBedSensor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The sensor setup wizard, opened by the first "start sleeping", with the simulated sensor.
 */
@RunWith(RobolectricTestRunner.class)
public class WizardTest {

    private SimulatedBedSensor sensor;
    private MeasurementActivity measurement;
    private WizardActivity wizard;
    private ViewPager pager;
    /**
     * Set only by toSensorPage and null until it runs.
     */
    private ListView sensors;

    /** The welcome done, the first "start sleeping" opens the wizard over the measurement screen. */
    @Before
    public void startSleeping() {
        sensor = SimulatedBedSensor.install(false);
        SensorManager.getInstance().enableBluetooth();
        AppServices.getUserSettings().setShouldShowWelcomeScreen(false);
        AppLauncher.find(AppLauncher.launch(), MainActivity.class).findViewById(R.id.btn_start_sleeping).performClick();
        wizard = (WizardActivity) AppLauncher.next();
        // The measurement screen is already under the wizard and receives its result.
        measurement = AppLauncher.latest(MeasurementActivity.class);
        pager = (ViewPager) wizard.findViewById(R.id.wizard_pager);
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void sensorIsFoundPickedAndSavedAndTheMeasurementStarts() throws Exception {
        toSensorPage();
        // The only scanned entry shows the simulated sensor's name.
        assertEquals(sensor.name(), ((TextView) sensors.getChildAt(0).findViewById(R.id.select)).getText().toString());

        pick();
        AppLauncher.idleUntil(wizard::isFinishing);
        // The wizard's result code must be exactly 2, and the picked sensor must be saved in its
        // serialized form.
        assertEquals(2, shadowOf(wizard).getResultCode());
        assertEquals(sensor.address() + "|" + sensor.name() + "|false",
                AppServices.getUserSettings().getLastUsedSensor().serialize());

        AppLauncher.finish(wizard, measurement);
        AppLauncher.close(wizard, measurement);
        // The measurement starts after the wizard's result has reached the measurement screen.
        assertTrue(AppServices.getMeasurementManager().isRunning());
        AppLauncher.idleUntil(AppServices.getMeasurementManager()::isAnalysisStarted);
        // The test cancels the measurement and waits until it has stopped, so nothing is left
        // running.
        AppServices.getMeasurementManager().cancel();
        AppLauncher.idleUntil(() -> !AppServices.getMeasurementManager().isRunning());
    }

    @Test
    public void bluetoothOffFailedConnectionAndBack() throws Exception {
        toSensorPage();
        // Bluetooth turned off during the scan is turned on again, and the scan goes on.
        BluetoothAdapter.getDefaultAdapter().disable();
        AppLauncher.idle();
        assertTrue(SensorManager.getInstance().isBluetoothEnabled());
        assertEquals(wizard.getString(R.string.bluetooth_anabled), ShadowToast.getTextOfLatestToast());

        // The sensor goes out of range: connecting fails and the wizard scans again.
        SimulatedBedSensor.uninstall();
        pick();
        AppLauncher.idleUntil(() -> wizard.getString(R.string.connection_error).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(wizard.isFinishing());
        // A failed connection saves no sensor.
        assertNull(AppServices.getUserSettings().getLastUsedSensor());
        assertEquals(wizard.getString(R.string.measurement_status_looking),
                ((TextView) wizard.findViewById(R.id.proccess_info)).getText().toString());

        // Back steps back through the pages; on the first it leaves the wizard and the measurement.
        wizard.onBackPressed();
        wizard.onBackPressed();
        assertEquals(0, pager.getCurrentItem());
        assertFalse(wizard.isFinishing());
        wizard.onBackPressed();
        assertEquals(MainActivity.class, AppLauncher.finish(wizard, measurement).getClass());
        assertFalse(AppServices.getMeasurementManager().isRunning());
    }

    /** Forward through the tutorial pages to the sensor list, which the scan fills. */
    private void toSensorPage() {
        // Two forward clicks move the pager from page 0 to page 2, where the forward button is
        // hidden.
        View forward = wizard.findViewById(R.id.navigation_forward);
        forward.performClick();
        forward.performClick();
        assertEquals(2, pager.getCurrentItem());
        assertFalse(forward.isShown());
        // Five seconds of looper time let the scan find the one simulated sensor.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        sensors = (ListView) wizard.findViewById(R.id.available_devices);
        assertEquals(1, sensors.getCount());
    }

    private void pick() {
        // The item click selects the sensor, and the connect button starts connecting to it.
        sensors.performItemClick(sensors.getChildAt(0), 0, 0);
        wizard.findViewById(R.id.connect).performClick();
    }
}
