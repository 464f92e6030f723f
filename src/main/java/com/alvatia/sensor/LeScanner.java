/*
 * Alternates a Bluetooth LE scan with classic discovery. Each round runs an LE scan for 4000 ms,
 * then stops it and starts classic discovery. The discovery-finished callback then starts the next
 * round or ends the scan. Devices seen by the LE callback go to the shared device list through
 * addDevice. discoveryState is set to 2 on start and decremented after each classic phase: 2
 * becomes 1 and starts a second round, then 1 becomes 0 and finishes. A scan without failures
 * therefore runs two rounds.
 */
package com.alvatia.sensor;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
class LeScanner extends SensorScanner {

    public LeScanner(Context context, BluetoothAdapter bluetoothAdapter, SensorManager listener) {
        super(context, bluetoothAdapter, listener);
    }

    @Override
    protected void onStart() {

        clearDevices();
        bluetoothAdapter.cancelDiscovery();
        // Passing the same callback instance stops any LE scan this scanner left running before a
        // new one starts.
        bluetoothAdapter.stopLeScan(leScanCallback);

        discoveryState = 2;
        startLeScanning();

    }

    @Override
    public void cancel() {
        bluetoothAdapter.cancelDiscovery();
        bluetoothAdapter.stopLeScan(leScanCallback);
    }

    @Override
    protected void onStop() {
        bluetoothAdapter.cancelDiscovery();
        bluetoothAdapter.stopLeScan(leScanCallback);
        discoveryState = 0;
        discovering = true;
    }

    @Override
    protected void onDiscoveryFinished() {
        // Only a classic phase started by switchToDiscovery counts as a round. While an LE scan
        // runs, discovering is false, so discovery-finished events are ignored.
        if (!discovering) {
            return;
        }
        discoveryState--;
        if (discoveryState > 0) {
            startLeScanning();
        } else {
            finish();
        }
    }

    private boolean discovering = false;

    private void finish() {
        discoveryState = 0;
        discovering = false;
        listener.sendScanFinished();
    }

    private void startLeScanning() {

        if (bluetoothAdapter.startLeScan(leScanCallback)) {
            discovering = false;
            // after a short LE scan, switch over to classic discovery
            handler.postDelayed(new Runnable() {

                public void run() {
                    switchToDiscovery();
                }

            }, 4000);
        } else {
            listener.sendScanError(new ScanErrorDetails("startLeScan", discoveryState));
            this.onStop();
        }

    }

    private void switchToDiscovery() {
        bluetoothAdapter.stopLeScan(leScanCallback);
        if (bluetoothAdapter.startDiscovery()) {
            discovering = true;
        } else {
            listener.sendScanError(new ScanErrorDetails("startDiscovery", discoveryState));
            this.onStop();
        }

    }

    private final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {

        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            addDevice(device);
        }

    };

}
