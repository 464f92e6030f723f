/*
 * Exposes a SensorSession through the Sensor interface. Calls from the app are passed to the
 * session. The session's worker thread calls back through the package-private notify methods,
 * which forward to the listener when one is set. Details reach this object through setDetails
 * before notifyReady hands them to the DetailsCallback.
 */
package com.alvatia.sensor.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.alvatia.sensor.Range;
import com.alvatia.sensor.Sensor;
import com.alvatia.sensor.SensorDetails;
import com.alvatia.sensor.SensorException;
import com.alvatia.sensor.SensorIdentifier;

public class BluetoothSensor implements Sensor {

    private final DetailsCallback detailsCallback;
    /**
     * Volatile because it is set on the caller's thread and read on the session worker.
     */
    private volatile Sensor.Listener listener;
    private final SensorIdentifier scannedDevice;
    private final SensorSession session;
    private volatile SensorDetails details = null;

    public BluetoothSensor(SensorIdentifier scannedDevice, BluetoothDevice device,
        DetailsCallback callback) {
        this.scannedDevice = scannedDevice;
        this.detailsCallback = callback;
        this.session = new SensorSession(device, this);
    }

    @Override
    public synchronized void start() {
        // Thread.start throws IllegalThreadStateException on a second call, which enforces the
        // single start.
        session.start();
    }

    @Override
    public void startStreaming() {
        session.requestStreaming();
    }

    @Override
    public void stop() {
        session.requestStop();
    }

    @Override
    public void setListener(final Sensor.Listener listener) {
        if (listener == null) {
            throw new NullPointerException("Listener must not be set to null");
        }
        this.listener = listener;
    }

    @Override
    public SensorDetails getDetails() {
        return details;
    }

    void setDetails(SensorDetails det) {
        if (det == null) {
            throw new NullPointerException("Given SensorDetails is null");
        }
        this.details = det;
    }

    void notifyReady() {
        // The callback is told before the listener and must not be null, since the constructor
        // does not check it.
        detailsCallback
            .onDetailsReady(scannedDevice, details);
        // Events that arrive while no listener is set are dropped.
        if (listener != null) {
            listener.onReady(this);
        }
    }

    void notifyFinished(SensorException finished) {
        if (listener != null) {
            Range range = new Range(0, 0); // We currently don't calc ranges
            listener.onFinished(this, range, finished);
        }
    }


    void notifyData(byte[] data, String channel, int from) {
        if (listener != null) {
            listener.onData(this, data, channel, from);
        }
    }

    public interface DetailsCallback {
        public void onDetailsReady(SensorIdentifier device, SensorDetails details);
    }
}
