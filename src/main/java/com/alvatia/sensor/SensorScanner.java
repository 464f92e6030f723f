/*
 * Turns Android Bluetooth broadcasts into a set of sensors with no duplicates, and reports changes
 * to the SensorManager. Found-device and name-changed broadcasts, and the end of discovery, are
 * posted to the handler. As a result addDevice, onDiscoveryFinished and the start and stop hooks
 * all run on the handler's thread. Subclasses supply the start, stop, cancel and
 * discovery-finished behaviour. clearDevices empties the map and reports each removed entry as
 * unavailable.
 */
package com.alvatia.sensor;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Collects Bluetooth devices whose name starts with "alvatia" and reports additions and removals to
 * the SensorManager. The receivers are registered in the constructor, and device handling is
 * posted to the handler.
 */
abstract class SensorScanner {

    /**
     * Keyed by Bluetooth address, so a device seen again through a second broadcast is neither
     * replaced nor reported twice.
     */
    private final Map<String, SensorIdentifier> devices = new HashMap<String, SensorIdentifier>();

    protected final BluetoothAdapter bluetoothAdapter;

    /**
     * Created with the no-argument constructor, so it posts to the Looper of the thread that
     * builds the scanner, and that thread must have one.
     */
    protected final Handler handler = new Handler();

    protected final SensorManager listener;

    protected int discoveryState;

    public SensorScanner(Context context, BluetoothAdapter adapter, SensorManager listener) {

        // Checked first so that no receivers are registered for a scanner whose construction
        // fails.
        if (adapter == null) {
            throw new IllegalArgumentException("Given BluetoothAdapter is null");
        }

        this.bluetoothAdapter = adapter;
        this.listener = listener;

        // Receivers go live here, so broadcasts that arrive before start is called are already
        // passed to addDevice.
        registerReceivers(context);
    }

    public Collection<SensorIdentifier> getDevices() {
        // Returns a copy, so callers can iterate it while the handler thread goes on changing the
        // map.
        return new ArrayList<SensorIdentifier>(devices.values());
    }

    public abstract void cancel();

    /**
     * Posting keeps onStart on the handler thread, in order with any device additions already
     * queued.
     */
    public final void start() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                onStart();
            }
        });
    }

    public final void stop() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                onStop();
            }
        });
    }

    protected abstract void onStart();

    protected abstract void onStop();

    protected void clearDevices() {
        // The snapshot is taken first because the map is cleared before the listener hears about
        // each removed device.
        final Collection<SensorIdentifier> keys = getDevices();
        devices.clear();

        for (SensorIdentifier key : keys) {
            listener.sendSensorUnavailable(key);
        }
    }

    /**
     * Unknown-type devices count as compatible unless their address starts with 00:07:80.
     * Dual-mode and LE-only devices are compatible. Any other type is not.
     */
    @TargetApi(18)
    private boolean isCompatibleType(BluetoothDevice dev) {
        if (dev.getType() == BluetoothDevice.DEVICE_TYPE_UNKNOWN) {
            final String address = dev.getAddress();
            // Plain prefix test on the address text: 00:07:80:12:34:56 is rejected, any other
            // unknown-type address is accepted.
            final boolean classicOnly =
                address.startsWith("00:07:80");

            return !classicOnly;
        } else if (dev.getType() == BluetoothDevice.DEVICE_TYPE_DUAL
                || dev.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
            return true;
        }

        return false;
    }

    /**
     * Returns null for names that fail hasAlvatiaName. Below API 18 the device type cannot be read,
     * so compatible is always false there.
     */
    private SensorIdentifier toScannedDevice(BluetoothDevice dev) {
        final SensorIdentifier sensor;
        if (!hasAlvatiaName(dev)) {
            sensor = null;
        } else {
            final boolean compatible;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                compatible = isCompatibleType(dev);
            } else {
                compatible = false;
            }

            sensor = new SensorIdentifier(dev.getAddress(), dev.getName(), compatible);
        }
        return sensor;
    }

    private boolean hasAlvatiaName(final BluetoothDevice dev) {
        final String name = dev.getName();
        if (name == null) {
            return false;
        }
        // Lowercasing with Locale.US keeps the match independent of the device locale; "ALVATIA-7"
        // becomes "alvatia-7" and matches, "MyAlvatia" does not.
        return name.toLowerCase(Locale.US).startsWith("alvatia");
    }

    protected void addDevice(BluetoothDevice dev) {

        final SensorIdentifier sensor = toScannedDevice(dev);
        // Unnamed or non-matching devices give null and are skipped; a known address is ignored
        // even if its name has changed.
        if (sensor != null && !devices.containsKey(sensor.address)) {
            devices.put(sensor.address, sensor);
            listener.sendSensorAvailable(sensor);
        }
    }

    private void registerReceivers(Context context) {

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
        // Name changes feed the same path, so a device first found without a name is added once
        // its name arrives.
        intentFilter.addAction(BluetoothDevice.ACTION_NAME_CHANGED);
        context.registerReceiver(deviceFoundReceiver, intentFilter);

        intentFilter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        context.registerReceiver(discoveryStartedReceiver, intentFilter);

        intentFilter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        context.registerReceiver(discoveryFinishedReceiver, intentFilter);
    }

    protected abstract void onDiscoveryFinished();

    private final BroadcastReceiver discoveryStartedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
        }
    };

    private final BroadcastReceiver discoveryFinishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            // Posted so the subclass hook runs on the handler's thread, in order with additions
            // already queued.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onDiscoveryFinished();
                }
            });
        }
    };

    private final BroadcastReceiver deviceFoundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final BluetoothDevice device =
                intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Intents without a device extra are dropped.
            if (device != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        addDevice(device);
                    }
                });
            }
        }
    };
}
