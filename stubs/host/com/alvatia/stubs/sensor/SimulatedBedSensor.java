/*
 * Simulates a bed sensor and a phone microphone for Robolectric tests. install registers the
 * device with Robolectric's Bluetooth shadows and an AudioRecord source. The classic socket
 * stream, the BLE notifications and the microphone all read one simulated clock, which starts at
 * the first streaming call and then advances speed simulated seconds per real second. The night's
 * phases are pure functions of that time, so the sensor and the microphone agree. AdapterShadow
 * and SocketShadow send scans and socket connects to whichever sensor was installed last.
 */
package com.alvatia.stubs.sensor;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.media.AudioRecord;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.SplittableRandom;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.zip.CRC32;

/**
 * Stand-in for the bed sensor (a device) and the phone's microphone under Robolectric: a simulated
 * sensor that the app's scan finds and connects to through Robolectric's Bluetooth shadows, and a
 * microphone fed through Robolectric's AudioRecord shadow. Both play one simulated night, faster
 * than real time: awake in bed for the first 4 minutes, asleep until 3 minutes before the end with
 * bouts of movement, snoring in the middle fifth, then awake, and away from the bed after the end.
 * The sensor signal (50 Hz) carries breathing and a heartbeat while someone lies in bed; the
 * microphone carries a noise level plus snoring bursts on each breath.
 * <p>
 * Use, before the app scans or connects (Bluetooth must be on, e.g. SensorManager.enableBluetooth):
 * <pre>
 * SimulatedBedSensor sensor = SimulatedBedSensor.install(false)   // classic RFCOMM; true: BLE
 *         .movement(0.2)      // 0..1, bouts of movement during sleep (default 0.2)
 *         .badCrcAt(3)        // classic: packet 3 of the first connection has a bad CRC (default none)
 *         .singleChannel()    // classic: INFO and packets carry the normal channel alone (default normal,aux)
 *         .withoutData()      // BLE: the data service lacks the data characteristic (default has it)
 *         .minutes(40)        // length of the night in simulated minutes (default 40)
 *         .speed(240)         // simulated seconds per real second (default 240)
 *         .noise(0.005);      // microphone noise level, RMS of full scale (default 0.005)
 * sensor.address(); sensor.name();   // as the scan reports them
 * sensor.nightSeconds();             // simulated seconds of the night the sensor has sent so far
 * SimulatedBedSensor.uninstall();    // out of range
 * </pre>
 * The classic sensor has a classic-only address (00:07:80...), the BLE one is a dual-mode device,
 * so the scan marks it low-energy. Its shadows (AdapterShadow, SocketShadow) are listed in
 * src/test/resources/robolectric.properties.
 */
public final class SimulatedBedSensor {

    private static final int RATE = 50;
    private static final int MIC_RATE = 44100;
    private static final UUID DEVICE_INFO = uuid16(0x180A);
    private static final UUID DATA_SERVICE = UUID.fromString("f82fd8a8-329d-4c44-a178-e82f91ec9fe6");
    private static final UUID DATA = UUID.fromString("f82fd8a9-329d-4c44-a178-e82f91ec9fe6");
    private static final UUID RATE_CHARACTERISTIC = UUID.fromString("f82fd8aa-329d-4c44-a178-e82f91ec9fe6");

    private static volatile SimulatedBedSensor current;

    private final boolean lowEnergy;
    private volatile double movement = 0.2;
    private volatile int badCrcAt = -1;
    private volatile boolean aux = true;
    private volatile boolean hasData = true;
    private volatile int minutes = 40;
    private volatile double speed = 240;
    private volatile double noise = 0.005;
    /** Real time, in ns, of the night's start: the first streaming of the sensor or microphone. */
    private long start = -1;
    private volatile double sent = 0;

    private SimulatedBedSensor(boolean lowEnergy) {
        this.lowEnergy = lowEnergy;
    }

    /** Puts a simulated sensor in range, replacing any other, and feeds the microphone. */
    public static SimulatedBedSensor install(boolean lowEnergy) {
        SimulatedBedSensor sensor = new SimulatedBedSensor(lowEnergy);
        current = sensor;
        ShadowBluetoothDevice device = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(sensor.address()));
        device.setName(sensor.name());
        device.setType(lowEnergy ? BluetoothDevice.DEVICE_TYPE_DUAL : BluetoothDevice.DEVICE_TYPE_CLASSIC);
        if (lowEnergy) {
            device.setGattConnectionInterceptor(gatt -> new LeLink(sensor, gatt).connect());
        }
        // Robolectric asks the provider on every read, so each AudioRecord keeps its own stream.
        Map<AudioRecord, Microphone> microphones = Collections.synchronizedMap(new WeakHashMap<>());
        ShadowAudioRecord.setSourceProvider(record -> microphones.computeIfAbsent(record, r -> new Microphone(sensor)));
        return sensor;
    }

    public static void uninstall() {
        current = null;
        ShadowAudioRecord.clearSource();
    }

    public SimulatedBedSensor movement(double level) {
        movement = level;
        return this;
    }

    public SimulatedBedSensor badCrcAt(int packet) {
        badCrcAt = packet;
        return this;
    }

    public SimulatedBedSensor singleChannel() {
        aux = false;
        return this;
    }

    public SimulatedBedSensor withoutData() {
        hasData = false;
        return this;
    }

    public SimulatedBedSensor minutes(int nightMinutes) {
        minutes = nightMinutes;
        return this;
    }

    public SimulatedBedSensor speed(double simulatedSecondsPerSecond) {
        speed = simulatedSecondsPerSecond;
        return this;
    }

    public SimulatedBedSensor noise(double rms) {
        noise = rms;
        return this;
    }

    public String address() {
        return lowEnergy ? "C4:4F:33:5A:1E:02" : "00:07:80:5A:1E:01";
    }

    public String name() {
        return lowEnergy ? "alvatia B-5A1E02" : "alvatia 5A1E01";
    }

    public double nightSeconds() {
        return sent;
    }

    private static SimulatedBedSensor inRange(String address) {
        SimulatedBedSensor sensor = current;
        return sensor != null && sensor.address().equals(address) ? sensor : null;
    }

    // ---------------------------------------------------------------------------------------------
    // The night

    /** Simulated seconds since the night started, starting it now if it has not. */
    private synchronized double now() {
        if (start < 0) {
            start = System.nanoTime();
        }
        return (System.nanoTime() - start) / 1e9 * speed;
    }

    /** Blocks until the simulated clock reaches the given time. */
    private void waitFor(double time) throws InterruptedException {
        double ahead = (time - now()) / speed;
        if (ahead > 0.002) {
            Thread.sleep((long) (ahead * 1000));
        }
    }

    private boolean inBed(double t) {
        return t < minutes * 60;
    }

    private boolean asleep(double t) {
        return t >= 240 && t < minutes * 60 - 180;
    }

    private boolean moving(double t) {
        if (!inBed(t)) {
            return false;
        }
        if (!asleep(t)) {
            return t % 30 < 12;
        }
        double period = 300 * (1 - movement) + 30;
        return t % period < 4 + 12 * movement;
    }

    private boolean snoring(double t) {
        double night = minutes * 60;
        return asleep(t) && t >= 0.4 * night && t < 0.6 * night && !moving(t);
    }

    private double breathsPerMinute(double t) {
        return asleep(t) ? 13 : 16;
    }

    /** Sensor samples from its own clock; heartbeat phase and noise carry over between calls. */
    private static final class Signal {
        private final SimulatedBedSensor night;
        private double heartPhase = 0;
        private double breathPhase = 0;
        private double sinceBeat = 1;
        private final SplittableRandom random = new SplittableRandom(1);

        Signal(SimulatedBedSensor night) {
            this.night = night;
        }

        int sample(double t) {
            double dt = 1.0 / RATE;
            double heartRate = night.asleep(t) ? 56 + 4 * Math.sin(2 * Math.PI * t / 1800) : 68;
            heartPhase += heartRate / 60 * dt;
            breathPhase += night.breathsPerMinute(t) / 60 * dt;
            sinceBeat += dt;
            if (heartPhase >= 1) {
                heartPhase -= 1;
                sinceBeat = 0;
            }
            double value = 32768 + random.nextDouble(-8, 8);
            if (night.inBed(t)) {
                value += 400 * Math.sin(2 * Math.PI * breathPhase);
                value += 300 * Math.exp(-sinceBeat / 0.06) * Math.sin(2 * Math.PI * 10 * sinceBeat);
            }
            if (night.moving(t)) {
                value += random.nextDouble(-3000, 3000) + 2000 * Math.sin(2 * Math.PI * 0.7 * t);
            }
            return (int) Math.max(0, Math.min(65535, value));
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Microphone

    /** One AudioRecord's input: 16-bit samples at 44.1 kHz, paced by the simulated clock. */
    private static final class Microphone implements ShadowAudioRecord.AudioRecordSource {
        private final SimulatedBedSensor night;
        private final SplittableRandom random = new SplittableRandom(2);
        private double position = -1;

        Microphone(SimulatedBedSensor night) {
            this.night = night;
        }

        @Override
        public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
            if (position < 0) {
                position = night.now();
            }
            try {
                // The read always waits until the simulated clock has reached the end of the
                // requested samples, and isBlocking is ignored. A real AudioRecord read in
                // non-blocking mode returns at once with whatever data is already available.
                night.waitFor(position + (double) size / MIC_RATE);
            } catch (InterruptedException e) {
                return 0;
            }
            double level = night.noise * 32768 * Math.sqrt(3);
            boolean snoring = night.snoring(position);
            double breaths = night.breathsPerMinute(position) / 60;
            for (int i = 0; i < size; i++) {
                double t = position + (double) i / MIC_RATE;
                double value = level * (2 * random.nextDouble() - 1);
                // a burst on the first 40 % of each breath
                if (snoring && t * breaths % 1 < 0.4) {
                    value += 7000 * Math.sin(2 * Math.PI * 110 * t);
                }
                data[offset + i] = (short) Math.max(-32768, Math.min(32767, value));
            }
            position += (double) size / MIC_RATE;
            return size;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Classic (RFCOMM) sensor

    /**
     * Answers the app's lines: OK, INFO, START (then streams numbered packets with a CRC-32 until
     * STOP or the link closes), CONT (accepted at any time).
     */
    private void serveClassic(InputStream fromApp, OutputStream toApp) {
        Thread reader = new Thread(() -> {
            Thread streamer = null;
            try {
                BufferedReader lines = new BufferedReader(new InputStreamReader(fromApp, StandardCharsets.US_ASCII));
                for (String line; (line = lines.readLine()) != null; ) {
                    if (line.equals("OK")) {
                        write(toApp, "OK\n".getBytes(StandardCharsets.US_ASCII));
                    } else if (line.equals("INFO")) {
                        write(toApp, ("INFO CHANNELS:normal" + (aux ? ",aux" : "") + ";SAMPLERATE:" + RATE + ";VERSION:2.1\n")
                                .getBytes(StandardCharsets.US_ASCII));
                    } else if (line.startsWith("START") && streamer == null) {
                        streamer = new Thread(() -> stream(toApp), "SimulatedBedSensor stream");
                        streamer.start();
                    } else if (line.equals("STOP")) {
                        break;
                    }
                }
            } catch (IOException e) {
                // the app closed the link
            }
            if (streamer != null) {
                streamer.interrupt();
            }
        }, "SimulatedBedSensor link");
        reader.start();
    }

    private static void write(OutputStream out, byte[] bytes) throws IOException {
        synchronized (out) {
            out.write(bytes);
            out.flush();
        }
    }

    private void stream(OutputStream toApp) {
        int perPacket = 5 * RATE;
        int channels = aux ? 2 : 1;
        Signal signal = new Signal(this);
        double t = now();
        try {
            for (int packet = 0; ; packet++) {
                waitFor(t + (double) perPacket / RATE);
                ByteBuffer buffer = ByteBuffer.allocate(6 + perPacket * 2 * channels + 4).order(ByteOrder.LITTLE_ENDIAN);
                buffer.putInt(packet).putShort((short) (perPacket * 2 * channels));
                for (int i = 0; i < perPacket; i++, t += 1.0 / RATE) {
                    int value = signal.sample(t);
                    buffer.putShort((short) value);
                    if (aux) {
                        buffer.putShort((short) (value / 2 + 16384));
                    }
                }
                CRC32 crc = new CRC32();
                crc.update(buffer.array(), 0, buffer.position());
                int checksum = (int) crc.getValue();
                if (packet == badCrcAt) {
                    badCrcAt = -1;
                    checksum ^= 1;
                }
                buffer.putInt(checksum);
                write(toApp, buffer.array());
                sent = t;
            }
        } catch (IOException | InterruptedException e) {
            // STOP, or the app closed the link
        }
    }

    // ---------------------------------------------------------------------------------------------
    // BLE sensor

    /**
     * One GATT connection: device information and data services; after the app writes 0x01 to the
     * data characteristic, notifications of [0x80][sequence][9 samples], as the default ATT MTU
     * allows.
     */
    private static final class LeLink extends BluetoothGattCallback {
        private final SimulatedBedSensor sensor;
        private final BluetoothGatt gatt;
        private final ShadowBluetoothGatt shadow;
        private final BluetoothGattCallback app;
        private final BluetoothGattCharacteristic data;
        private volatile Thread streamer;

        LeLink(SimulatedBedSensor sensor, BluetoothGatt gatt) {
            this.sensor = sensor;
            this.gatt = gatt;
            this.shadow = shadowOf(gatt);
            this.app = shadow.getGattCallback();
            BluetoothGattService info = new BluetoothGattService(DEVICE_INFO, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            info.addCharacteristic(readable(uuid16(0x2A25), "5A1E02".getBytes(StandardCharsets.US_ASCII)));
            info.addCharacteristic(readable(uuid16(0x2A27), "C".getBytes(StandardCharsets.US_ASCII)));
            info.addCharacteristic(readable(uuid16(0x2A26), "1.4".getBytes(StandardCharsets.US_ASCII)));
            info.addCharacteristic(readable(uuid16(0x2A28), "3.0".getBytes(StandardCharsets.US_ASCII)));
            BluetoothGattService service = new BluetoothGattService(DATA_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            service.addCharacteristic(readable(RATE_CHARACTERISTIC, new byte[] {RATE, 0}));
            data = new BluetoothGattCharacteristic(DATA, BluetoothGattCharacteristic.PROPERTY_NOTIFY
                    | BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
            data.addDescriptor(new BluetoothGattDescriptor(uuid16(0x2902), BluetoothGattDescriptor.PERMISSION_WRITE));
            if (sensor.hasData) {
                service.addCharacteristic(data);
            }
            shadow.addDiscoverableService(info);
            shadow.addDiscoverableService(service);
            shadow.allowCharacteristicNotification(data);
            shadow.setGattCallback(this);
        }

        private static BluetoothGattCharacteristic readable(UUID uuid, byte[] value) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
                    BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
            c.setValue(value);
            return c;
        }

        /** Reports the connection a moment later, as the Bluetooth stack does. */
        void connect() {
            new Thread(() -> {
                try {
                    // The connection is reported after a fixed 50 ms. If the sensor was
                    // uninstalled in the meantime, nothing at all is reported.
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
                if (inRange(sensor.address()) == sensor) {
                    gatt.connect();
                }
            }, "SimulatedBedSensor connect").start();
        }

        private void stream() {
            Signal signal = new Signal(sensor);
            double t = sensor.now();
            try {
                for (int sequence = 0; ; sequence = (sequence + 1) & 0xff) {
                    sensor.waitFor(t + 9.0 / RATE);
                    ByteBuffer packet = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN);
                    packet.put((byte) 0x80).put((byte) sequence);
                    for (int i = 0; i < 9; i++, t += 1.0 / RATE) {
                        packet.putShort((short) signal.sample(t));
                    }
                    if (Thread.interrupted() || shadow.isClosed()) {
                        return;
                    }
                    data.setValue(packet.array());
                    app.onCharacteristicChanged(gatt, data);
                    sensor.sent = t;
                }
            } catch (InterruptedException e) {
                // disconnected
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                Thread s = streamer;
                if (s != null) {
                    s.interrupt();
                }
                // delivered later, and not at all once the app has closed the connection
                new Thread(() -> {
                    if (!shadow.isClosed()) {
                        app.onConnectionStateChange(g, status, newState);
                    }
                }).start();
            } else {
                app.onConnectionStateChange(g, status, newState);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            app.onCharacteristicRead(g, c, value, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue();
            if (c == data && value.length == 1 && value[0] == 1 && streamer == null) {
                streamer = new Thread(this::stream, "SimulatedBedSensor notify");
                streamer.start();
            }
            app.onCharacteristicWrite(g, c, status);
        }
    }

    private static UUID uuid16(int id) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", id));
    }

    // ---------------------------------------------------------------------------------------------
    // Shadows

    /**
     * Lets scans find the sensor in range: LE scans for a BLE one, discovery for either. Turning the
     * radio on or off is broadcast.
     */
    @Implements(BluetoothAdapter.class)
    public static class AdapterShadow extends ShadowBluetoothAdapter {
        @RealObject
        private BluetoothAdapter adapter;

        @Implementation
        @Override
        protected boolean startLeScan(UUID[] serviceUuids, BluetoothAdapter.LeScanCallback callback) {
            boolean started = super.startLeScan(serviceUuids, callback);
            SimulatedBedSensor sensor = current;
            if (started && sensor != null && sensor.lowEnergy) {
                // The sensor is reported once, synchronously on the calling thread, with a fixed
                // RSSI of -60 and an empty scan record, whatever serviceUuids holds. A real LE
                // scan delivers callbacks later and repeatedly, carrying the advertisement bytes,
                // and only for devices that advertise the requested services.
                callback.onLeScan(adapter.getRemoteDevice(sensor.address()), -60, new byte[0]);
            }
            return started;
        }

        /** Turns the radio on or off and reports it, as the Bluetooth stack does. */
        @Implementation
        @Override
        protected boolean enable() {
            int before = getState();
            return reportState(before, super.enable());
        }

        @Implementation
        @Override
        protected boolean disable() {
            int before = getState();
            return reportState(before, super.disable());
        }

        private boolean reportState(int before, boolean done) {
            if (getState() != before) {
                // Only one broadcast is sent, going straight from the previous state to the final
                // one. A real adapter passes through STATE_TURNING_ON or STATE_TURNING_OFF, with a
                // broadcast for each step.
                RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                        .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, before)
                        .putExtra(BluetoothAdapter.EXTRA_STATE, getState()));
            }
            return done;
        }

        @Implementation
        @Override
        protected boolean startDiscovery() {
            boolean started = super.startDiscovery();
            if (started) {
                // Discovery ends in the next main-looper task, after reporting at most this one
                // sensor, and then cancels itself. Real discovery keeps scanning for several
                // seconds and may report many devices.
                new Handler(Looper.getMainLooper()).post(() -> {
                    SimulatedBedSensor sensor = current;
                    if (sensor != null && isDiscovering()) {
                        BluetoothDevice device = adapter.getRemoteDevice(sensor.address());
                        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                                .putExtra(BluetoothDevice.EXTRA_NAME, sensor.name()));
                    }
                    cancelDiscovery();
                    RuntimeEnvironment.getApplication().sendBroadcast(
                            new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
                });
            }
            return started;
        }
    }

    /** Connects RFCOMM sockets to the classic sensor in range; other connects fail. */
    @Implements(BluetoothSocket.class)
    public static class SocketShadow extends ShadowBluetoothSocket {
        @RealObject
        private BluetoothSocket socket;

        @Implementation
        @Override
        protected void connect() throws IOException {
            SimulatedBedSensor sensor = inRange(socket.getRemoteDevice().getAddress());
            if (sensor == null || sensor.lowEnergy) {
                // Any address other than the installed classic sensor fails at once with this
                // fixed message. A real socket would first try to reach the device over the radio.
                throw new IOException("read failed, socket might closed or timeout, read ret: -1");
            }
            super.connect();
            sensor.serveClassic(getOutputStreamSink(), getInputStreamFeeder());
        }
    }
}
