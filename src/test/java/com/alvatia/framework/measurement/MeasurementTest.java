/*
 * Runs whole measurements from SimulatedBedSensor through the SensorManager singleton and the
 * MeasurementManager that AppServices returns. setUp enables Bluetooth and records four kinds of
 * manager broadcasts. Each test scans, starts the manager with the found sensor and a target of
 * MINUTES*60 seconds, and waits either for a broadcast or for the sensor's simulated time. It then
 * checks the stored analysis, the recorded error or the retry state. await pumps the main looper
 * while it waits and consumes broadcasts in order, so two waits for the same action need two
 * broadcasts.
 */
package com.alvatia.framework.measurement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.alvatia.alvatia.AppServices;
import com.alvatia.framework.codec.CalendarDate;
import com.alvatia.framework.data.ErrorCode;
import com.alvatia.framework.data.RecordingInfo;
import com.alvatia.framework.data.Sample;
import com.alvatia.framework.storage.SessionStorage;
import com.alvatia.stubs.sensor.SimulatedBedSensor;
import com.alvatia.sensor.SensorDetails;
import com.alvatia.sensor.SensorIdentifier;
import com.alvatia.sensor.SensorManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Nights measured from the simulated bed sensor and microphone, through the managers as the app
 * creates them.
 */
@RunWith(RobolectricTestRunner.class)
public class MeasurementTest {

    private static final String ACTION = "com.alvatia.framework.measurement.MeasurementManager.action.";
    private static final String EXTRA = "com.alvatia.framework.measurement.MeasurementManager.extra.";
    /**
     * Length of each simulated night; the target is MINUTES*60 = 1800 s, later read back as
     * sleep_time_target.
     */
    private static final int MINUTES = 30;

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled on the main looper; await(String) removes each intent it matches.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private SessionStorage storage;
    private MeasurementManager manager;

    @Before
    public void setUp() {
        // Bluetooth must be on before any scan or connection.
        SensorManager.getInstance().enableBluetooth();
        storage = new SessionStorage(context);
        manager = AppServices.getMeasurementManager();
        IntentFilter filter = new IntentFilter();
        // Only these four manager actions are recorded.
        for (String action : new String[] {"ANALYSIS_DID_START", "RECONNECT_DID_START", "SMART_ALARM_TRIGGERED",
                "ANALYSIS_DID_FINISH"}) {
            filter.addAction(ACTION + action);
        }
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @Test
    public void scanFindsTheSensorInRange() throws Exception {
        SimulatedBedSensor ble = SimulatedBedSensor.install(true);
        // serialize gives address, name and a flag joined with "|"; the flag is true for the
        // low-energy sensor and false for the classic one.
        assertEquals(ble.address() + "|" + ble.name() + "|true", scan().serialize());

        SimulatedBedSensor classic = SimulatedBedSensor.install(false);
        assertEquals(classic.address() + "|" + classic.name() + "|false", scan().serialize());
    }

    @Test
    public void scanMarksAnLeOnlySensorLowEnergy() throws Exception {
        SimulatedBedSensor le = SimulatedBedSensor.install(true);
        // The Bluetooth device type is forced to LE-only; the scan must still report the sensor
        // with the flag true.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(le.address()))
                .setType(BluetoothDevice.DEVICE_TYPE_LE);
        assertEquals(le.address() + "|" + le.name() + "|true", scan().serialize());
    }

    @Test
    public void classicNightIsStoredWithItsAnalysis() throws Exception {
        StoredSessionData calm = measureNight(SimulatedBedSensor.install(false).minutes(MINUTES));
        assertNight(calm);
        assertTrue(calm.getFlags().contains("snoring"));
        assertFalse(calm.getFlags().contains("restless_sleep"));

        storage.clear();
        // movement(0.7) makes the sleeper restless: more R stage, a lower total score and the
        // restless_sleep flag.
        StoredSessionData restless = measureNight(SimulatedBedSensor.install(false).minutes(MINUTES).movement(0.7));
        assertTrue(value(restless, "stage_duration_R") > value(calm, "stage_duration_R"));
        assertTrue(value(restless, "total_sleep_score") < value(calm, "total_sleep_score"));
        assertTrue(restless.getFlags().contains("restless_sleep"));
    }

    @Test
    public void bleNightIsStoredWithItsAnalysis() throws Exception {
        List<SensorDetails> connected = new ArrayList<>();
        // SENSOR_CONNECTED goes through LocalBroadcastManager, not the context receiver from
        // setUp, so it needs its own receiver.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                connected.add(intent.getParcelableExtra(SensorManager.EXTRA_SENSOR_DETAILS));
            }
        }, new IntentFilter(SensorManager.ACTION_SENSOR_CONNECTED));

        assertNight(measureNight(SimulatedBedSensor.install(true).minutes(MINUTES)));
        // One connection in the whole night, reporting a 50 Hz frequency and the sensor's version
        // string.
        assertEquals(1, connected.size());
        assertEquals(50, connected.get(0).frequency, 0);
        assertEquals("3.0 bl:1.4 hw:C", connected.get(0).version);
    }

    @Test
    public void classicSensorWithOneChannelIsMeasured() throws Exception {
        assertNight(measureNight(SimulatedBedSensor.install(false).minutes(MINUTES).singleChannel()));
    }

    @Test
    public void badCrcEndsTheRecordingWithItsErrorAndReconnects() throws Exception {
        // The sensor's CRC error ends the first recording with INPUT_FAILED, and the manager moves
        // on to reconnecting.
        SimulatedBedSensor.install(false).badCrcAt(3);
        manager.start(scan(), new Reading(MINUTES * 60, 0));
        await(ACTION + "RECONNECT_DID_START");

        List<RecordingInfo> recordings = storage.getSessionInfos();
        assertEquals(1, recordings.size());
        assertEquals(ErrorCode.INPUT_FAILED, recordings.get(0).getErrorCode());
        assertTrue(manager.isRetrying());

        // stop during a retry still ends with ANALYSIS_DID_FINISH and leaves the manager not
        // running.
        manager.stop();
        await(ACTION + "ANALYSIS_DID_FINISH");
        assertFalse(manager.isRunning());
    }

    @Test
    public void bleSensorWithoutItsDataCharacteristicFailsAndReconnects() throws Exception {
        // A BLE sensor missing its data characteristic also sends the manager into reconnecting.
        SimulatedBedSensor.install(true).withoutData();
        manager.start(scan(), new Reading(MINUTES * 60, 0));
        await(ACTION + "RECONNECT_DID_START");
        assertTrue(manager.isRetrying());

        manager.stop();
        await(ACTION + "ANALYSIS_DID_FINISH");
        assertFalse(manager.isRunning());
    }

    @Test
    public void smartAlarmRingsBeforeTheAlarmWhenTheSleeperMoves() throws Exception {
        SimulatedBedSensor.install(false);
        manager.start(scan(), new Reading(MINUTES * 60, 0));
        await(ACTION + "ANALYSIS_DID_START");
        // The alarm is set three minutes ahead once analysis runs; Calendar.add carries the
        // minutes over into the next hour.
        Calendar alarm = Calendar.getInstance();
        alarm.add(Calendar.MINUTE, 3);
        manager.setAlarmTime(alarm.get(Calendar.HOUR_OF_DAY), alarm.get(Calendar.MINUTE));

        await(ACTION + "SMART_ALARM_TRIGGERED");
        manager.cancel();
        // Cancelling after the alarm ends the measurement with CANCELED rather than SUCCESS.
        Intent finished = await(ACTION + "ANALYSIS_DID_FINISH");
        assertEquals(MeasurementManager.EndState.CANCELED, finished.getSerializableExtra(EXTRA + "END_STATE"));
    }

    @Test
    public void aSensorThatCannotBeConnectedIsRetried() throws Exception {
        SimulatedBedSensor.install(false);
        // An address that matches no device cannot be connected, so the manager keeps retrying
        // until it is stopped.
        manager.start(new SensorIdentifier("not an address", "Sensor", false), new Reading(MINUTES * 60, 0));
        await(ACTION + "RECONNECT_DID_START");
        assertTrue(manager.isRetrying());

        manager.stop();
        await(ACTION + "ANALYSIS_DID_FINISH");
        assertFalse(manager.isRunning());
    }

    /** Runs the app's scan to its end and returns the one sensor it found. */
    private SensorIdentifier scan() throws Exception {
        List<Intent> found = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                found.add(intent);
            }
        };
        IntentFilter filter = new IntentFilter(SensorManager.ACTION_SENSOR_AVAILABLE);
        filter.addAction(SensorManager.ACTION_SCAN_FINISHED);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        // The scan is then run for 20 seconds of main-looper time, long enough to reach its
        // finished broadcast.
        SensorManager.getInstance().startScan();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        // Exactly two broadcasts are expected: one sensor found, then the scan finished.
        assertEquals(2, found.size());
        assertEquals(SensorManager.ACTION_SCAN_FINISHED, found.get(1).getAction());
        // The sensor travels as the string form that serialize produces.
        return SensorIdentifier.parse(found.get(0).getStringExtra(SensorManager.EXTRA_SENSOR));
    }

    /** Measures the sensor's whole night, stops and returns the night's stored analysis. */
    private StoredSessionData measureNight(SimulatedBedSensor sensor) throws Exception {
        manager.start(scan(), new Reading(MINUTES * 60, 0));
        // Waits on the sensor's simulated night length rather than on wall-clock time.
        await(() -> sensor.nightSeconds() >= MINUTES * 60);
        manager.stop();
        Intent finished = await(ACTION + "ANALYSIS_DID_FINISH");
        assertEquals(MeasurementManager.EndState.SUCCESS, finished.getSerializableExtra(EXTRA + "END_STATE"));
        // SLEEP_DATE carries the night's date as an int, defaulting to 0 when missing, and selects
        // the stored analysis.
        StoredSessionData night = manager.getAnalysis(new CalendarDate(finished.getIntExtra(EXTRA + "SLEEP_DATE", 0)));
        assertNotNull(night);
        return night;
    }

    /** What the screens read: stages, scores, vitals near those simulated, and the channels. */
    private static void assertNight(StoredSessionData night) {
        // Of the 30 minutes, over 15 must be stage S and at least 4 stage W.
        assertTrue(value(night, "stage_duration_S") > 15 * 60);
        assertTrue(value(night, "stage_duration_W") >= 4 * 60);
        assertEquals(MINUTES * 60, value(night, "sleep_time_target"), 0);
        // Resting heart rate must be within 3 of 54 and respiration within 1 of 13.
        assertEquals(54, value(night, "resting_heart_rate"), 3);
        assertEquals(13, value(night, "average_respiration_rate"), 1);
        float total = 0;
        for (String name : night.getSignalNames()) {
            // The total score must equal the sum of every score_ signal, within 0.01.
            if (name.startsWith("score_")) {
                total += value(night, name);
            }
        }
        assertEquals(total, value(night, "total_sleep_score"), 0.01);

        List<Sample> stages = night.getSeries("sleep_stages").getSamples();
        // Stages start with W then S and end with G.
        assertEquals('W', stages.get(0).getPayload().intValue());
        assertEquals('S', stages.get(1).getPayload().intValue());
        assertEquals('G', stages.get(stages.size() - 1).getPayload().intValue());
        // At least MINUTES*2-2 = 58 heart-rate points over the 30 minutes.
        assertTrue(night.getSeries("heart_rate_curve").getSamples().size() >= MINUTES * 2 - 2);
        assertFalse(night.getSeries("sleep_cycles").getSamples().isEmpty());
        // The simulated night must yield exactly one snoring episode.
        assertEquals(1, night.getSeries("snoring_episodes").getSamples().size());
    }

    private static float value(StoredSessionData night, String name) {
        return night.getValue(name).getValue();
    }

    /** Waits for the first broadcast of the action since the last one waited for. */
    private Intent await(String action) throws InterruptedException {
        Intent[] found = new Intent[1];
        // Takes the first matching intent in arrival order and removes it, so that broadcast
        // cannot satisfy a later wait.
        await(() -> {
            for (Intent intent : broadcasts) {
                if (intent.getAction().equals(action)) {
                    found[0] = intent;
                    broadcasts.remove(intent);
                    // Returning right after the remove ends the loop before the iterator is used
                    // again.
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private void await(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 60 seconds of wall-clock time, failing with "timed out".
        long deadline = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // Each pass idles the main looper so queued broadcasts are delivered, then sleeps 20
            // ms so the sensor and manager threads can progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
