/*
 * Process-wide entry point for Bluetooth sensors; initialize must run once before getInstance. The
 * instance keeps the application context, the adapter and one scanner chosen by API level.
 * Scanners call back into the package-private send methods, which turn scan results, errors and
 * finished scans into local broadcasts. connect stops scanning and returns a classic or LE
 * connection, and their readiness callbacks also end in the sensor-connected broadcast. Without an
 * adapter, scanning and connecting throw BluetoothUnsupportedException.
 */
package com.alvatia.sensor;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import com.alvatia.sensor.bluetooth.LeSensorConnection;
import com.alvatia.sensor.bluetooth.BluetoothSensor;

public class SensorManager {

    private static SensorManager instance = null;

    /**
     * Synchronized so two threads cannot both create an instance. A second call throws rather than
     * replacing the instance that the scanner already holds as its listener.
     */
    public static synchronized void initialize(Context context) {
        if (instance != null) {
            throw new IllegalStateException("SensorManager already initialized");
        }
        instance = new SensorManager(context);
    }

    public static SensorManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("SensorManager has not been initialized");
        }
        return instance;
    }

    /**
     * Joins the two callback interfaces so a single object can be handed to both classic and LE
     * connections.
     */
    private interface SensorListener extends BluetoothSensor.DetailsCallback, LeSensorConnection.LeConnectionListener {

    }

    private final SensorListener listener = new SensorListener() {

        public void onDetailsReady(SensorIdentifier sensor, SensorDetails details) {
            sendSensorConnected(sensor, details);
        }

        // A BLE sensor is reported connected as a classic one is.
        public void onSensorReady(SensorIdentifier sensor, SensorDetails details) {
            sendSensorConnected(sensor, details);
        }

    };

    private final Context context;
    private final LocalBroadcastManager localBroadcastManager;
    private final BluetoothAdapter bluetoothAdapter;
    private final SensorScanner scanner;

    private SensorManager(Context context) {
        // Keeping the application context avoids holding a short-lived context for the life of the
        // singleton.
        this.context = context.getApplicationContext();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this.context);
        this.bluetoothAdapter = getAdapter(this.context);
        // No adapter means no Bluetooth, so scanner stays null. The scan and connect methods check
        // isBluetoothSupported before touching it.
        if (this.bluetoothAdapter != null) {
            this.scanner = createScanner();
        } else {
            this.scanner = null;
        }
    }

    private SensorScanner createScanner() {
        // API 18 and above gets LeScanner, which also runs classic discovery; older versions fall
        // back to DiscoveryScanner alone.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return new LeScanner(context, bluetoothAdapter, this);
        }
        return new DiscoveryScanner(context, bluetoothAdapter, this);
    }

    public void startScan() throws SensorException {
        if (!isBluetoothSupported()) {
            throw new BluetoothUnsupportedException();
        }
        scanner.start();
    }

    /**
     * Checks the scanner itself instead of throwing, so this is a no-op on a device without
     * Bluetooth.
     */
    public void stopScan() {
        if (scanner != null) {
            scanner.stop();
        }
    }

    public Sensor connect(SensorIdentifier sensor) throws SensorException {

        if (!isBluetoothSupported()) {
            throw new BluetoothUnsupportedException();
        }

        scanner.cancel();
        scanner.stop();

        // getRemoteDevice throws IllegalArgumentException on a malformed address. Checking first
        // turns that into a checked SensorException.
        if (!BluetoothAdapter.checkBluetoothAddress(sensor.address)) {
            throw new SensorException("A MAC could not be resolved based on the Sensor object: " + sensor.address);
        }

        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(sensor.address);

        // The flag at the end of a serialized identifier, such as true in A|N|true, picks
        // LeSensorConnection; false gives a classic BluetoothSensor.
        if (sensor.lowEnergy) {
            return new LeSensorConnection(sensor, device, bluetoothAdapter, context, listener);
        } else {
            return new BluetoothSensor(sensor, device, listener);
        }
    }

    public boolean isBluetoothSupported() {
        return (bluetoothAdapter != null);
    }

    public boolean isBluetoothEnabled() {
        return (bluetoothAdapter != null && bluetoothAdapter.isEnabled());
    }

    /**
     * Returns false without an adapter; otherwise returns what enable reports, which says whether
     * turning on has started.
     */
    public boolean enableBluetooth() {
        if (bluetoothAdapter == null) {
            return false;
        }
        return bluetoothAdapter.enable();
    }

    /**
     * Receivers register for these action names. EXTRA_SENSOR carries the serialized identifier,
     * which SensorIdentifier.parse can turn back into an object.
     */
    public static final String ACTION_SCAN_ERROR = "com.alvatia.sensor.sensormanager.action.ACTION_SCAN_ERROR";
    public static final String ACTION_SENSOR_AVAILABLE = "com.alvatia.sensor.sensormanager.action.ACTION_SENSOR_AVAILABLE";
    public static final String ACTION_SENSOR_UNAVAILABLE = "com.alvatia.sensor.sensormanager.action.ACTION_SENSOR_UNAVAILABLE";
    public static final String ACTION_SENSOR_CONNECTED = "com.alvatia.sensor.sensormanager.action.ACTION_SENSOR_CONNECTED";
    public static final String ACTION_SCAN_FINISHED = "com.alvatia.sensor.sensormanager.action.ACTION_SCAN_FINISHED";
    public static final String EXTRA_SENSOR = "com.alvatia.sensor.sensormanager.extra.SENSOR";
    public static final String EXTRA_SENSOR_DETAILS = "com.alvatia.sensor.sensormanager.extra.SENSOR_DETAILS";

    /**
     * From API 18 the adapter comes from the BluetoothManager system service, and before that from
     * the default adapter. A null result marks a device without Bluetooth.
     */
    @TargetApi(18)
    private static BluetoothAdapter getAdapter(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            return manager.getAdapter();
        }
        else {
            return BluetoothAdapter.getDefaultAdapter();
        }
    }

    void sendScanFinished() {
        Intent intent = new Intent(ACTION_SCAN_FINISHED);
        localBroadcastManager.sendBroadcast(intent);
    }

    void sendSensorAvailable(SensorIdentifier sensor) {
        Intent intent = new Intent();
        intent.setAction(ACTION_SENSOR_AVAILABLE);
        intent.putExtra(EXTRA_SENSOR, sensor.serialize());
        localBroadcastManager.sendBroadcast(intent);
    }

    void sendSensorUnavailable(SensorIdentifier sensor) {
        Intent intent = new Intent();
        intent.setAction(ACTION_SENSOR_UNAVAILABLE);
        intent.putExtra(EXTRA_SENSOR, sensor.serialize());
        localBroadcastManager.sendBroadcast(intent);
    }

    void sendSensorConnected(SensorIdentifier sensor, SensorDetails details) {
        Intent intent = new Intent();
        intent.setAction(ACTION_SENSOR_CONNECTED);
        intent.putExtra(EXTRA_SENSOR, sensor.serialize());
        // Details go in as a Parcelable, so receivers read them with getParcelableExtra.
        intent.putExtra(EXTRA_SENSOR_DETAILS, details);
        localBroadcastManager.sendBroadcast(intent);
    }

    void sendScanError(ScanErrorDetails scanErrorDetails) {
        Intent intent = new Intent();
        intent.setAction(ACTION_SCAN_ERROR);
        // Reuses the sensor-details extra name, so receivers of ACTION_SCAN_ERROR read a
        // ScanErrorDetails from EXTRA_SENSOR_DETAILS.
        intent.putExtra(EXTRA_SENSOR_DETAILS, scanErrorDetails);
        localBroadcastManager.sendBroadcast(intent);
    }

}
