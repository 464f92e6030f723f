/*
 * Runs classic Bluetooth discovery as a chain of rounds driven by the discovery-finished callback,
 * and reports failures and completion to SensorManager. Starting sets discoveryState to 2. Each
 * finished round with a positive count restarts discovery and decrements the count: 2 becomes 1,
 * then 0, and the next finish calls finish(). So with no failures, discovery runs three times
 * before the scan-finished broadcast.
 */
package com.alvatia.sensor;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

class DiscoveryScanner extends SensorScanner {

    /**
     * Guards onDiscoveryFinished so rounds are chained only after onStart succeeded; finish clears
     * it.
     */
    boolean active = false;

    public DiscoveryScanner(Context context, BluetoothAdapter bluetoothAdapter, SensorManager listener) {
        super(context, bluetoothAdapter, listener);
    }

    @Override
    protected void onStart() {
        clearDevices();
        bluetoothAdapter.cancelDiscovery();
        if (!bluetoothAdapter.startDiscovery()) {
            // if discovery cannot be started, report failure and reset
            listener.sendScanError(new ScanErrorDetails("startDiscovery", 2));
            finish();
        } else {
            active = true;
            discoveryState = 2;
        }

    }

    @Override
    public void cancel() {
        bluetoothAdapter.cancelDiscovery();
    }

    @Override
    protected void onStop() {
        bluetoothAdapter.cancelDiscovery();
        discoveryState = 0;
    }

    @Override
    protected void onDiscoveryFinished() {

        // Ignore if not scanning.
        if (!active) {
            return;
        }

        // Continue?
        if (discoveryState > 0) {
            // Try starting again.
            if (!bluetoothAdapter.startDiscovery()) {
                // The reported count is the number of rounds still left when the restart failed,
                // which is 2 or 1 in this branch.
                listener.sendScanError(new ScanErrorDetails("startDiscovery", discoveryState));
                finish();
            } else {
                discoveryState--;
            }

        } else {
            finish();
        }

    }

    private void finish() {
        discoveryState = 0;
        active = false;
        listener.sendScanFinished();
    }

}
