/*
 * Represents one sample as a double value plus a numeric payload. In binary it is a float64 value
 * followed by the payload in the given DataTypes format, read from or written to a ByteBuffer at
 * its current position.
 */
package com.alvatia.framework.data;

import com.alvatia.framework.codec.DataTypes;

import java.nio.ByteBuffer;

public class Sample {
    private static final DataTypes DOUBLE_FORMAT = DataTypes.fromName("float64");

    private final double value;
    private final Number payload;

    public Sample(double value, Number payload) {
        this.value = value;
        this.payload = payload;
    }

    Sample(ByteBuffer data, DataTypes format) {
        // The check rejects a buffer whose remaining bytes are not a whole number of samples, so a
        // trailing partial sample is caught before any read.
        if (data.remaining() % sampleSize(format) != 0) {
            throw new IllegalArgumentException("data is not of required length");
        }

        value = DOUBLE_FORMAT.read(data).doubleValue();
        payload = format.read(data);
    }

    public double getValue() {
        return value;
    }

    public Number getPayload() {
        return payload;
    }

    /**
     * Bytes per sample are DOUBLE_FORMAT.getSize() plus format.getSize().
     */
    static int sampleSize(DataTypes format) {
        return DOUBLE_FORMAT.getSize() + format.getSize();
    }

    /**
     * Writes in the same order the ByteBuffer constructor reads, value first and then payload, so
     * encode and decode agree.
     */
    void write(ByteBuffer data, DataTypes format) {
        DOUBLE_FORMAT.write(Double.valueOf(value), data);
        format.write(payload, data);
    }
}
