package com.alvatia.sensor.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.alvatia.sensor.ProtocolException;
import com.alvatia.sensor.ReadTimeoutException;
import com.alvatia.sensor.SensorChainedException;
import com.alvatia.sensor.SensorDetails;
import com.alvatia.sensor.SensorException;
import com.alvatia.sensor.SensorFailureException;

import java.io.IOException;
import java.util.List;

/**
 * Runs connecting and the protocol on one worker thread, which can start only once. Every run
 * closes the connection and then calls notifyFinished exactly once, with null or the failure.
 */
class SensorSession {

    private final BluetoothDevice device;
    private final BluetoothSensor owner;
    private BluetoothConnection connection;
    /**
     * Written by requestStop on other threads and polled by the worker loop between steps.
     * streamingRequested is guarded by this object's lock instead.
     */
    private volatile boolean running = true;
    private boolean streamingRequested = false;
    private List<String> channels;
    private final Thread worker = new Thread() {
        @Override
        public void run() {

            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

            SensorException exception = null;

            try {
                connect();
                runProtocol();

            } catch (SensorException ex) {
                exception = ex;
            } catch (IOException ex) {
                exception = new SensorFailureException("IO Error", ex);
            } catch (Throwable ex) {
                exception = new SensorException(
                    // Catch and report other exceptions
                    "Unexpected exception",
                    ex);
            } finally {
                try {
                    closeConnection();
                } catch (Throwable ex) {
                    Log.e("SleepSensor", "Failed closing socket", ex);
                }
            }

            // Called after closing. Listener errors are only logged, since the thread is ending
            // anyway.
            try {
                notifyFinished(exception);
            } catch (Throwable ex) {
                Log.e("SleepSensor", "SensorSession.notifyFinished threw exception", ex);
            }
        }
    };

    public SensorSession(BluetoothDevice device, BluetoothSensor bs) {
        this.device = device;
        this.owner = bs;
    }

    public void start() {
        worker.start();
    }

    /**
     * Tells the worker thread to stop the sensor session.
     */
    public void requestStop() {
        // Also wakes a worker blocked in isStreamingRequested. While streaming, the flag is seen
        // only between packets, so a pending read can delay the stop by up to its 5000 ms timeout.
        synchronized (this) {
            running = false;
            notify();
        }
    }

    /**
     * Sets the flag reported by {@link #isStreamingRequested()} and wakes the worker thread.
     */
    public void requestStreaming() {
        synchronized (this) {
            streamingRequested = true;
            notify();
        }
    }

    /**
     * Returns whether {@link #requestStreaming()} has been called. Unless either
     * {@link #requestStreaming()} or {@link #requestStop()} was already called, this method
     * blocks until one of them is.
     */
    boolean isStreamingRequested() {
        synchronized (this) {
            if (streamingRequested) {
                return true;
            }
            if (running == false) {
                return false;
            }
            try {
                wait();
            } catch (InterruptedException ex) {
            }
            return streamingRequested;
        }
    }

    BluetoothConnection getConnection() {
        return connection;
    }

    void setChannels(List<String> channels) {
        this.channels = channels;
    }

    List<String> getChannels() {
        return channels;
    }

    void notifyDetails(SensorDetails details) {
        owner.setDetails(details);
    }

    void notifyReady() {
        owner.notifyReady();
    }

    void notifyData(final byte[] data, String channel, int from) {
        owner.notifyData(data, channel, from);
    }

    void notifyFinished(final SensorException exception) {
        owner.notifyFinished(exception);
    }

    /**
     * Tries the service-record socket first, then the reflective one. A stop seen before an
     * attempt returns without a connection, and runProtocol then does nothing because running is
     * false.
     */
    private void connect() throws SensorChainedException {

        BluetoothConnection[] connectors =
            new BluetoothConnection[]{new ServiceRecordConnection(device),
                new ReflectiveConnection(device)};

        /*
            Try the connectors in order, waiting between attempts. If all of them fail,
            the last failure is thrown.
        */
        SensorChainedException conTimeoutException = null;

        for (BluetoothConnection connector : connectors) {

            if (!running) {
                return;
            }

            try {
                connector.open();
                connection = connector;
                return; // Success
            } catch (SensorChainedException ex) {
                conTimeoutException = ex;
            }

            try {
                // Also runs after the last failure, so two failed attempts cost their connect time
                // plus 4000 ms.
                Thread.sleep(2000); // Wait before trying again
            } catch (InterruptedException ex) {
                // An interrupt stops the retries, and the last failure is thrown.
                break;
            }
        }

        throw conTimeoutException;
    }

    /**
     * A newly returned state object gets onEnter on the next pass, and next() on the passes after
     * that. Identity decides this, so returning this keeps the state. Only the final state gets
     * onExit, and only when the loop ends normally.
     */
    private void runProtocol() throws ProtocolException, ReadTimeoutException, IOException {
        SessionState current = new SessionState.InitialState();
        SessionState last = null;

        while (running) {
            if (last != current) {
                current.onEnter(this);
                last = current;
            } else {
                current = last.next(this);
                if (current == null) {
                    throw new IllegalStateException("The next state was null");
                }
            }
        }

        if (last != null) {
            last.onExit(this);
        }
    }

    private void closeConnection() {
        if (connection != null) {
            connection.close();
        }
    }
}
