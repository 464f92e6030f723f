/*
 * Implements the sensor protocol as a chain of states driven by SensorSession.runProtocol.
 * runProtocol calls onEnter once when a state becomes current, then next repeatedly until it
 * returns another state. onExit runs only on the state that is current when the session stops
 * normally. The chain runs Initial (OK handshake), Info (channels, sample rate, details), Ready
 * (waits) and Streaming (checked packets to samples). An exception from any step ends the session
 * without onExit.
 */
package com.alvatia.sensor.bluetooth;

import com.alvatia.sensor.ProtocolException;
import com.alvatia.sensor.ReadTimeoutException;
import com.alvatia.sensor.SensorDetails;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.CRC32;

/**
 * This class handles the communication protocol between the phone and the sensor.
 */
public class SessionState {

    private final String label;

    public SessionState(String label) {
        this.label = label;
    }

    protected static class InitialState extends SessionState {

        public InitialState() {
            super("Initial");
        }

        @Override
        public SessionState next(SensorSession session)
            throws IOException, ProtocolException, ReadTimeoutException {
            // The reply must be exactly OK within 10 bytes before a newline; OK followed by a
            // carriage return fails the equality test.
            session.getConnection().writeString("OK\n");
            String response = session.getConnection().readUntil('\n', 10);

            if (!response.equals("OK")) {
                throw new ProtocolException("OK message not understood", response);
            }
            return new InfoState();
        }
    }

    protected static class InfoState extends SessionState {

        public InfoState() {
            super("Info");
        }

        @Override
        public SessionState next(SensorSession session)
            throws IOException, ProtocolException, ReadTimeoutException {
            session.getConnection().writeString("INFO\n");
            String response = session.getConnection().readUntil('\n', 1000);

            if (!response.startsWith("INFO")) {
                throw new ProtocolException("Did not receive proper INFO", response);
            }

            Map<String, Object> map = parseInfo(response);

            for (String key : new String[]{"CHANNELS", "SAMPLERATE"}) {
                if (map.get(key) == null) {
                    throw new ProtocolException(key + " not in info", response);
                }
            }

            /*
            Read the given parameters into a SensorDetails object.
            */
            // A single channel has no comma, so parseInfo leaves it a plain string.
            Object channels = map.get("CHANNELS");
            // Order matters: a channel's position in this list is its slot in the interleaved
            // samples of each packet.
            session.setChannels(channels instanceof String
                ? Arrays.asList((String) channels) : (List<String>) channels);

            // A non-numeric rate throws NumberFormatException and a comma-separated one a
            // ClassCastException; neither is a ProtocolException, so the worker reports it as
            // unexpected.
            float sampleRate = Float.valueOf((String) map.get("SAMPLERATE"));

            String version = "undefined";
            if (map.get("VERSION") != null) {
                version = (String) map.get("VERSION");
            }

            String serial = session.getConnection().getAddress();

            // The details always list the single channel normal with uint16 samples, whatever
            // CHANNELS said; the serial is the Bluetooth address.
            SensorDetails details =
                new SensorDetails(Arrays.asList("normal"), sampleRate, "uint16", version, serial,
                    "BT2");
            session.notifyDetails(details);

            return new ReadyState(details);
        }

        /**
         * Example: "INFO CHANNELS: normal, alt; SAMPLERATE: 100" gives CHANNELS = [normal, alt]
         * and SAMPLERATE = "100". Keys are trimmed and uppercased, segments without a colon are
         * dropped, and a repeated key keeps its last value.
         */
        private Map<String, Object> parseInfo(String info) {
            info = info.substring("INFO".length());
            Map<String, Object> map = new HashMap<String, Object>();
            for (String kv : info.split(";")) {
                int i = kv.indexOf(':');
                if (i != -1) {
                    String key = kv.substring(0, i).trim().toUpperCase(Locale.US);
                    Object val = kv.substring(i + 1).trim();
                    if (((String) val).indexOf(',') != -1) {
                        List<String> valList = new ArrayList<String>();
                        for (String v : ((String) val).split(",")) {
                            valList.add(v.trim());
                        }
                        val = valList;
                    }
                    map.put(key, val);
                }
            }
            return map;
        }
    }

    /**
     * Notifies readiness once on entry. next() blocks in isStreamingRequested until startStreaming
     * or stop. After a stop it returns this, and the loop then ends because running is false.
     */
    protected static class ReadyState extends SessionState {

        public ReadyState(SensorDetails details) {
            super("Ready");
        }

        @Override
        public void onEnter(SensorSession session) {
            // Runs once: runProtocol enters a state only when it changes, and next returns either
            // this or a new StreamingState.
            session.notifyReady();
        }

        @Override
        public SessionState next(SensorSession session) {
            if (session.isStreamingRequested()) {
                return new StreamingState();
            } else {
                return this;
            }
        }
    }

    protected static class StreamingState extends SessionState {

        /**
         * Packets arrive little-endian; blocks handed to the listener are rewritten in the
         * platform's byte order.
         */
        private static final ByteOrder wireOrder = ByteOrder.LITTLE_ENDIAN;
        private static final ByteOrder nativeOrder = ByteOrder.nativeOrder();
        /**
         * Packets must be numbered 0, 1, 2 and on from the first one after START; dataIndex counts
         * the samples per channel already delivered.
         */
        private int expectedPacket = 0;
        private int dataIndex = 0;
        private int packetsSinceCont = 0;

        public StreamingState() {
            super("Streaming");
        }

        @Override
        public void onEnter(SensorSession session) throws IOException {
            session.getConnection().writeString("START 5\n");
            packetsSinceCont = 0;
        }

        @Override
        public SessionState next(final SensorSession session)
            throws ProtocolException, ReadTimeoutException, IOException {
            int payloadSize;

            packetsSinceCont += 1;
            // At a count of 11 the command is sent and the counter reset, so CONT precedes the
            // reads of packets 11, 22, 33 and so on.
            if (packetsSinceCont > 10) {
                session.getConnection().writeString("CONT\n");
                packetsSinceCont = 0;
            }

            // Read packet header
            ByteBuffer headerBuffer =
                ByteBuffer.wrap(session.getConnection().readBytes(6));
            // Header layout: a 4-byte packet number, then a 2-byte payload length.
            headerBuffer.order(wireOrder);
            int packetNum = headerBuffer.getInt();
            // Masking makes the length unsigned: bytes E8 FD read as the short -536 but give
            // 65000, the largest size the check below accepts.
            payloadSize = headerBuffer.getShort() & 0xFFFF; // unsigned

            // check packet number
            if (packetNum != expectedPacket) {
                throw new ProtocolException(
                    "Packet number is inconsistent: " + packetNum + " != " + expectedPacket);
            }

            // Check payload size
            if (payloadSize > 65000) {
                throw new ProtocolException("Payload is of invalid size: " + payloadSize);
            }

            // Read the payload
            ByteBuffer payloadBuffer = ByteBuffer.wrap(session.getConnection().readBytes(
                payloadSize));
            payloadBuffer.order(wireOrder);

            // Read the CRC-32 checksum
            ByteBuffer crcBuffer = ByteBuffer.wrap(session.getConnection().readBytes(4));
            crcBuffer.order(wireOrder);
            int receivedCRC = crcBuffer.getInt();

            // Check the checksum
            CRC32 crcEngine = new CRC32();
            // The checksum covers the header and payload, taken from the backing arrays whatever
            // their positions.
            crcEngine.update(headerBuffer.array());
            crcEngine.update(payloadBuffer.array());
            // getValue holds the unsigned value in a long; the int cast keeps the low 32 bits, so
            // 0xFFFFFFFF becomes -1 and matches the signed int from the wire.
            int computedCRC = (int) crcEngine.getValue();

            if (computedCRC != receivedCRC) {
                throw new ProtocolException("Invalid crc " + computedCRC + " != " + receivedCRC);
            }

            // Success - notify session listener:
            decodeSamples(session, payloadBuffer);

            return this;
        }

        private void decodeSamples(final SensorSession session, ByteBuffer payloadBuffer) {
            List<String> channelNames = session.getChannels();

            int channels = channelNames.size();
            // Samples are interleaved: with 2 channels and 400 payload bytes, blockSize is 100 and
            // sample j of channel i sits at short index j*2+i.
            int blockSize = payloadBuffer.array().length / (channels
                * 2); // block size is the same for all channels

            ShortBuffer shortPayload = payloadBuffer.asShortBuffer();

            for (int i = 0; i < channels; ++i) {
                // Only the channel named normal is forwarded, but the other channels still occupy
                // their interleave slots.
                if (channelNames.get(i).equals("normal")) {
                    ByteBuffer blockBuffer = ByteBuffer.allocate(blockSize * 2);
                    blockBuffer.order(nativeOrder);
                    for (int j = 0; j < blockSize; ++j) {
                        blockBuffer.putShort(shortPayload.get(j * channels + i));
                    }
                    session.notifyData(blockBuffer.array(), channelNames.get(i),
                        dataIndex); // Send data to session
                }
            }

            // Both counters advance only after a packet has passed its checks; an empty payload
            // still counts as a packet with no samples.
            dataIndex += blockSize;
            expectedPacket += 1;
        }

        @Override
        public void onExit(SensorSession session) throws IOException {
            // Only sent when streaming is the last state at a normal stop; a stop while Ready
            // sends nothing.
            session.getConnection().writeString("STOP\n");
        }
    }

    @Override
    public String toString() {
        return label;
    }

    public void onEnter(SensorSession session) throws IOException, ProtocolException, ReadTimeoutException {

    }

    /**
     * Default keeps the current state, so a subclass without its own next repeats it until the
     * session stops.
     */
    public SessionState next(SensorSession session) throws IOException, ProtocolException, ReadTimeoutException {
        return this;
    }

    public void onExit(SensorSession session) throws IOException, ProtocolException, ReadTimeoutException {

    }
}
