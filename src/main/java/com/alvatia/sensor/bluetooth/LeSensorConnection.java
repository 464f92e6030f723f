/*
 * Connects to a Bluetooth LE sensor, reads its identity and sample rate, then turns data
 * notifications into sample batches for a listener. GATT callbacks are forwarded to the current
 * GattState, which moves from service discovery, to reading the device-info and rate
 * characteristics one at a time, to streaming. setState swaps in each phase and calls its start
 * with the live connection. start opens the connection, possibly after a delayed scan on a
 * Handler; startStreaming writes to the data characteristic; stop and every GATT error go through
 * shutdown, which closes the connection and reports onFinished at most once per start. The gatt,
 * state, statistics and reported fields are shared across these paths, and a null gatt makes later
 * callbacks from the old connection no-ops.
 */
package com.alvatia.sensor.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.SparseArray;

import com.alvatia.sensor.ProtocolException;
import com.alvatia.sensor.Range;
import com.alvatia.sensor.Sensor;
import com.alvatia.sensor.SensorDetails;
import com.alvatia.sensor.SensorException;
import com.alvatia.sensor.SensorFailureException;
import com.alvatia.sensor.SensorIdentifier;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Sensor backed by a Bluetooth LE GATT connection. The connection moves through discovery, then
 * device-info and rate reads, then data notifications. The listener's onFinished is reported at
 * most once per connection.
 */
@SuppressWarnings({"deprecation"})
@TargetApi(18)
public class LeSensorConnection implements Sensor {

    /**
     * A {@link LeSensorConnection} callback interface.
     */
    public interface LeConnectionListener {

        /**
         * Called from {@link LeSensorConnection} once the sensor details have been
         * read from the connected sensor.
         *
         * @param id sensor identifier
         * @param details sensor details
         */
        void onSensorReady(SensorIdentifier id, SensorDetails details);
        
    }

    /**
     * LE GATT UUIDs.
     */
    private final static UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private final static UUID DEVICE_INFO_SERVICE_UUID = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    private final static UUID SERIAL_NUMBER_UUID = UUID.fromString("00002A25-0000-1000-8000-00805f9b34fb");
    private final static UUID HARDWARE_REVISION_UUID = UUID.fromString("00002A27-0000-1000-8000-00805f9b34fb");
    private final static UUID FIRMWARE_REVISION_UUID = UUID.fromString("00002A26-0000-1000-8000-00805f9b34fb");
    private final static UUID SOFTWARE_REVISION_UUID = UUID.fromString("00002A28-0000-1000-8000-00805f9b34fb");
    private final static UUID DATA_SERVICE_UUID = UUID.fromString("f82fd8a8-329d-4c44-a178-e82f91ec9fe6");
    private final static UUID RATE_CHARACTERISTIC_UUID = UUID.fromString("f82fd8aa-329d-4c44-a178-e82f91ec9fe6");
    private final static UUID DATA_CHARACTERISTIC_UUID = UUID.fromString("f82fd8a9-329d-4c44-a178-e82f91ec9fe6");
    // Maps GATT status codes to names for error messages; gattErrorName falls back to the decimal
    // code for any status not listed here.
    private final static SparseArray<String> GATT_ERROR_NAMES = new SparseArray<String>();
    static {
        GATT_ERROR_NAMES.put(BluetoothGatt.GATT_READ_NOT_PERMITTED, "GATT_READ_NOT_PERMITTED");
        GATT_ERROR_NAMES.put(BluetoothGatt.GATT_WRITE_NOT_PERMITTED, "GATT_WRITE_NOT_PERMITTED");
        GATT_ERROR_NAMES.put(BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION, "GATT_INSUFFICIENT_AUTHENTICATION");
        GATT_ERROR_NAMES.put(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED, "GATT_REQUEST_NOT_SUPPORTED");
        GATT_ERROR_NAMES.put(BluetoothGatt.GATT_INVALID_OFFSET, "GATT_INVALID_OFFSET");
        GATT_ERROR_NAMES.put(BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH, "GATT_INVALID_ATTRIBUTE_LENGTH");
    }

    private final SensorIdentifier identifier;

    private final BluetoothDevice device;

    private final Context context;

    private final BluetoothAdapter adapter;

    private final LeConnectionListener callback;

    // Read without the lock from GATT callback threads; while null, data, readiness and finish
    // events are dropped.
    private volatile Listener listener;

    // Null before start and after shutdown; callbacks compare their connection against it so
    // events from a closed connection are ignored.
    private volatile BluetoothGatt gatt;

    // Stays null until every pending read has completed, so getDetails returns null before the
    // sensor is ready.
    private volatile SensorDetails sensorDetails = null;

    // Guarded by the lock in reportClosed and cleared by start, so each connection reports
    // onFinished once.
    private boolean reported = false;

    private volatile BluetoothGattCharacteristic dataCharacteristic = null;

    /**
     * Current connection state
     */
    private GattState state = null;

    // Its snapshot is handed to onFinished; within this class record is called only from the
    // gap-filling branch of StreamingState, with the number of padded samples.
    private PacketCounter statistics = new PacketCounter();

    // The no-argument Handler binds to the Looper of the constructing thread, so the object must
    // be built on a thread that has one; the delayed connect runs there.
    private Handler handler = new Handler();

    // The same instance is passed to startLeScan and to stopLeScan, so the stop calls match this
    // scan.
    final BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Results are ignored; the scan is only needed for the connection workaround
        }
    };

    /**
     * Set once the delayed connect has run or the connection has been shut down;
     * a delayed connect is skipped while this is true
     */
    private boolean connectPending = false;
    
    // Each phase overrides only the events it handles; the rest fall through to these empty bodies
    // and are ignored. setState calls start right after the phase becomes current.
    private abstract class GattState {

        void start(BluetoothGatt gatt) {
        }

        void onServicesDiscovered(final List<BluetoothGattService> services) {
        }

        void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        }

        void onCharacteristicWrite(BluetoothGattCharacteristic characteristic) {
        }

        void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
        }

    }

    private class PacketCounter {

        private long packets = 0;

        private long bytes = 0;

        /**
         * Adds size to the running total and one to the count; no locking, so callers must not
         * record from several threads at once.
         */
        public void record(long size) {
            bytes += size;
            ++packets;
        }

        public Range snapshot() {
            return new Range(packets, bytes);
        }

    }

    // A failed status in the connection or read/write callbacks shuts the connection down with the
    // status name; successful events reach the current phase only if they come from the current
    // connection and a phase exists.
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                shutdown(new SensorFailureException("Connection state error: " + gattErrorName(status)));
            } else if (newState == BluetoothGatt.STATE_CONNECTED) {
                // A non-null state means this connection already reached the connected event once;
                // start resets it to null so a fresh connection begins with discovery.
                if (state != null) {
                    shutdown(new SensorException("Sensor got connected twice"));
                } else {
                    setState(new DiscoveryState());
                }
            } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                // Reports without closing; after stop has already reported with a null cause, this
                // later disconnect finds reported set and is ignored.
                reportClosed(new SensorFailureException("Connection closed unexpectedly"));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                shutdown(new SensorFailureException("Service discovery error: " + gattErrorName(status)));
            } else if (LeSensorConnection.this.gatt == gatt && state != null) {
                state.onServicesDiscovered(gatt.getServices());
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                shutdown(new SensorFailureException("Characteristic read error: " + gattErrorName(status)));
            } else if (LeSensorConnection.this.gatt == gatt && state != null) {
                state.onCharacteristicRead(gatt, characteristic);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                shutdown(new SensorFailureException("Characteristic write error: " + gattErrorName(status)));
            } else if (LeSensorConnection.this.gatt == gatt && state != null) {
                state.onCharacteristicWrite(characteristic);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notifications carry no status, so only the connection and phase checks apply.
            if (LeSensorConnection.this.gatt == gatt && state != null) {
                state.onCharacteristicChanged(characteristic);
            }
        }

    };

    private class DiscoveryState extends GattState {

        @Override
        void start(BluetoothGatt gatt) {
            // discoverServices returns false when the request could not be started; otherwise the
            // result arrives later in onServicesDiscovered.
            if (!gatt.discoverServices()) {
                shutdown(new SensorFailureException("Failed to start discovering services"));
            }
        }

        @Override
        void onServicesDiscovered(List<BluetoothGattService> services) {
            // Collected in service order; within the device-info service the order is serial,
            // hardware, firmware, software, and DeviceInfoState reads the list front to back.
            List<BluetoothGattCharacteristic> pending = new ArrayList<BluetoothGattCharacteristic>();
            for (BluetoothGattService service : services) {
                if (service.getUuid().equals(DEVICE_INFO_SERVICE_UUID)) {
                    pending.add(service.getCharacteristic(SERIAL_NUMBER_UUID));
                    pending.add(service.getCharacteristic(HARDWARE_REVISION_UUID));
                    pending.add(service.getCharacteristic(FIRMWARE_REVISION_UUID));
                    pending.add(service.getCharacteristic(SOFTWARE_REVISION_UUID));
                } else if (service.getUuid().equals(DATA_SERVICE_UUID)) {
                    pending.add(service.getCharacteristic(RATE_CHARACTERISTIC_UUID));
                    dataCharacteristic = service.getCharacteristic(DATA_CHARACTERISTIC_UUID);
                }
            }

            // getCharacteristic yields null for a characteristic the service lacks. Any missing
            // one, the data characteristic included, stops setup.
            if (pending.indexOf(null) != -1 || dataCharacteristic == null) {
                shutdown(new SensorFailureException("Some required characteristics were not discovered"));
            } else {
                setState(new DeviceInfoState(pending));
            }
        }

    }

    private class DeviceInfoState extends GattState {

        final List<BluetoothGattCharacteristic> pending;

        String serialNumber;

        String hardwareRevision;

        String firmwareRevision;

        String softwareRevision;

        int rate;

        DeviceInfoState(List<BluetoothGattCharacteristic> pending) {
            // Copied so that removing finished reads does not alter the caller's list.
            this.pending = new ArrayList<BluetoothGattCharacteristic>(pending);
        }

        @Override
        void start(BluetoothGatt gatt) {
            // Reads are chained: each completed read issues the next, so only one request is
            // outstanding, as Android GATT handles one operation at a time. Discovery guarantees
            // at least the rate characteristic is pending.
            gatt.readCharacteristic(pending.get(0));
        }

        @Override
        void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // remove returns false for a characteristic not in the list, and such a read is
            // ignored without advancing the chain.
            if (pending.remove(characteristic)) {
                if (characteristic.getUuid().equals(SERIAL_NUMBER_UUID)) {
                    serialNumber = characteristic.getStringValue(0);
                } else if (characteristic.getUuid().equals(HARDWARE_REVISION_UUID)) {
                    hardwareRevision = characteristic.getStringValue(0);
                } else if (characteristic.getUuid().equals(FIRMWARE_REVISION_UUID)) {
                    firmwareRevision = characteristic.getStringValue(0);
                } else if (characteristic.getUuid().equals(SOFTWARE_REVISION_UUID)) {
                    softwareRevision = characteristic.getStringValue(0);
                } else if (characteristic.getUuid().equals(RATE_CHARACTERISTIC_UUID)) {
                    // Unsigned 16-bit little-endian value at offset 0; bytes 0x10 0x00 give a rate
                    // of 16.
                    rate = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
                }

                if (pending.isEmpty()) {
                    // For example, software "1.2", firmware "0.9" and hardware "B" give "1.2
                    // bl:0.9 hw:B", and the hardware type becomes "BTLE/B".
                    String version = String
                            .format("%s bl:%s hw:%s", softwareRevision, firmwareRevision, hardwareRevision);
                    String hardwareType = String.format("%s/%s", "BTLE", hardwareRevision);
                    sensorDetails = new SensorDetails(Collections.singletonList("normal"), rate, "uint16",
                            version, serialNumber, hardwareType);
                    // Switching to streaming first enables notifications and means any
                    // notification after onReady is handled by the streaming phase.
                    setState(new StreamingState());
                    finishSetup();
                } else {
                    gatt.readCharacteristic(pending.get(0));
                }
            }
        }

    }

    private class StreamingState extends GattState {

        /**
         * Next expected sequence byte, 0 to 255.
         */
        int sequence = 0;

        /**
         * Running index of the next sample handed to onData, padded samples included.
         */
        int sampleCount = 0;

        @Override
        void start(BluetoothGatt gatt) {
            // Enables delivery locally and writes the client config descriptor so the sensor
            // starts sending notifications.
            gatt.setCharacteristicNotification(dataCharacteristic, true);
            BluetoothGattDescriptor descriptor = dataCharacteristic.getDescriptor(CLIENT_CONFIG_UUID);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }

        @Override
        void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
            // Compares by reference with the instance found during discovery.
            if (characteristic == dataCharacteristic) {
                Listener l = listener;

                byte[] bytes = characteristic.getValue();
                // A packet is a type byte, a sequence byte, then 2-byte samples, so at least 4
                // bytes means at least one sample and the length must be even; 8 bytes hold 3
                // samples.
                if (bytes.length < 4 || bytes.length % 2 != 0) {
                    shutdown(new ProtocolException("Invalid packet length"));
                } else {
                    int type = bytes[0] & 0xff;
                    int seq = bytes[1] & 0xff;
                    bytes = Arrays.copyOfRange(bytes, 2, bytes.length);
                    int packetSamples = bytes.length / 2;

                    // Both accepted type codes are handled the same way; any other code ends the
                    // connection.
                    if (type == 0x80 || type == 0x90) {
                        if (seq != sequence) {
                            // Packets were lost: fill the gap with copies of a sample
                            int n = seq - sequence;
                            if (n < 0) {
                                n += 256;
                            }
                            n = n * packetSamples;
                            // The first sample of the current packet is reused as the filler
                            // value.
                            byte[] mock = Arrays.copyOfRange(bytes, 0, 2);
                            bytes = prependPadding(bytes, mock, n);
                            // Resynchronizes to the received number; the increment below then
                            // expects the following one.
                            sequence = seq;
                            statistics.record(n);
                            if (l != null) {
                                // onText gets the number of padded samples inserted before this
                                // batch.
                                l.onText(LeSensorConnection.this, "normal", n);
                            }
                        }

                        if (l != null) {
                            // sampleCount is still the index of the first sample in this batch,
                            // padding included.
                            l.onData(LeSensorConnection.this, bytes, "normal", sampleCount);
                        }

                        sampleCount += bytes.length / 2;
                        ++sequence;
                        // Wraps 255 back to 0 to match the single sequence byte.
                        sequence &= 0xff;
                    } else {
                        // The offending type is reported in decimal.
                        shutdown(new ProtocolException("Invalid packet type code", String.valueOf(type)));
                    }
                }
            }
        }

    }

    /**
     * Construct a new LE sensor connection.
     *
     * @param identifier identifier of the sensor to connect
     * @param device {@link BluetoothDevice} to use
     * @param adapter adapter instance
     * @param context Android context
     * @param callback connection callback
     */
    public LeSensorConnection(SensorIdentifier identifier, BluetoothDevice device, BluetoothAdapter adapter,
            Context context, LeConnectionListener callback) {
        this.callback = callback;
        this.identifier = identifier;
        this.device = device;
        this.context = context;
        this.adapter = adapter;
    }

    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public SensorDetails getDetails() {
        return sensorDetails;
    }

    @Override
    public synchronized void start() {
        // In the scan path gatt stays null for 2 seconds, so a second start in that window posts
        // another delayed connect; connectPending lets only the first one connect.
        if (gatt == null) {
            // Clears any earlier shutdown so the delayed connect may run, its phase so the new
            // connection starts with discovery, and its report so the new connection's end is
            // reported.
            connectPending = false;
            state = null;
            reported = false;
            if ("SAMSUNG".equalsIgnoreCase(Build.MANUFACTURER) && "GT-I9300".equalsIgnoreCase(Build.MODEL)) {
                // Workaround for the Samsung GT-I9300: run an LE scan before connecting
                scanThenConnect();
            } else {
                // autoConnect false makes a direct connection attempt rather than waiting for the
                // device to appear.
                gatt = device.connectGatt(context, false, gattCallback);
            }
        }
    }

    // The scan keeps running until finishSetup or shutdown stops it.
    private void scanThenConnect() {
        // Start LE scan
        adapter.startLeScan(scanCallback);

        // Connect device 2 seconds later
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs on the Handler's Looper thread and takes the object lock, so it cannot
                // interleave with shutdown.
                connectDelayed();
            }
        }, 2000);
    }
    
    private synchronized void connectDelayed() {
        // True after shutdown, so a stop within the 2 second delay cancels the connection.
        if (!connectPending) {
            gatt = device.connectGatt(context, false, gattCallback);
            connectPending = true;
        }
    }
    
    @Override
    public void startStreaming() {
        // Does nothing until discovery has found the data characteristic, or once the connection
        // has been shut down.
        BluetoothGatt gatt = this.gatt;
        if (dataCharacteristic != null && gatt != null) {
            // Writes the single byte 1; StreamingState does not override onCharacteristicWrite, so
            // success is ignored and a failed status shuts the connection down.
            byte[] bytes = { 1 };
            dataCharacteristic.setValue(bytes);
            gatt.writeCharacteristic(dataCharacteristic);
        }
    }

    @Override
    public void stop() {
        // A null cause reports a normal finish to the listener.
        shutdown(null);
    }

    private synchronized void shutdown(SensorException cause) {
        // Set before anything else so a delayed connect still queued cannot reopen the connection.
        connectPending = true;
        adapter.stopLeScan(scanCallback);
        
        if (gatt != null) {
            gatt.disconnect();
            try {
                gatt.close();
            } catch (RuntimeException e) {
                // A close failure becomes the reported cause only when no earlier error was given.
                if (cause == null) {
                    cause = new SensorException(e);
                }
            }
        }
        gatt = null;
        // Reentrant: shutdown already holds the lock that reportClosed takes.
        reportClosed(cause);
    }

    private void finishSetup() {
        // Setup is complete, so the scan is no longer needed.
        adapter.stopLeScan(scanCallback);
        callback.onSensorReady(identifier, sensorDetails);
        if (listener != null) {
            listener.onReady(this);
        }
    }

    private synchronized void reportClosed(SensorException cause) {
        // With no listener nothing is reported and reported stays false, so a listener set later
        // can still receive the finish.
        if (listener != null && !reported) {
            reported = true;
            listener.onFinished(this, statistics.snapshot(), cause);
        }
    }

    private void setState(GattState state) {
        // The phase is replaced even without a connection, but its start only runs when one
        // exists.
        this.state = state;
        BluetoothGatt gatt = this.gatt;
        if (gatt != null) {
            this.state.start(gatt);
        }
    }

    // Returns n copies of the 2-byte mock followed by bytes. Example: 8 data bytes (4 samples) and
    // n = 6 give paddedSamples = 10 samples, size = 20 bytes.
    private byte[] prependPadding(byte[] bytes, byte[] mock, int n) {
        int paddedSamples = bytes.length / 2 + n;
        int size = paddedSamples * 2;

        // Sized exactly for n copies of the 2-byte filler plus the data, so the puts fill it
        // completely.
        ByteBuffer buffer = ByteBuffer.allocateDirect(size);
        for (int i = 0; i < n; ++i) {
            buffer.put(mock);
        }
        buffer.put(bytes);

        byte[] dst = new byte[size];
        // Moves back to the start so get copies all size bytes written above.
        buffer.rewind();
        // get advances the position by dst.length, so the position after it equals size when every
        // byte was copied.
        int copied = buffer.get(dst).position();
        if (copied != size) {
            throw new IllegalStateException("ByteBuffer did not return the nuber of bytes we asked");
        }
        return dst;
    }

    private static String gattErrorName(int status) {
        // SparseArray.get returns null for a key that is not present.
        String name = GATT_ERROR_NAMES.get(status);
        return name == null ? Integer.toString(status) : name;
    }

}
