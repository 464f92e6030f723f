/*
 * Stores samples as one byte array in native byte order. A Sample list is encoded on the way in,
 * and each getSamples call decodes a new list. Both constructors end in the byte-array one, so
 * every buffer passes the same whole-number-of-samples check.
 */
package com.alvatia.framework.data;

import com.alvatia.framework.codec.DataTypes;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

class SampleBuffer {
    private final byte[] bytes;
    private final DataTypes format;

    public SampleBuffer(byte[] bytes, DataTypes format) {
        // For example, with a sample size of 12, 36 bytes give 3 samples and 30 bytes throw.
        if (bytes.length % Sample.sampleSize(format) != 0) {
            throw new IllegalArgumentException("data length does not divide evenly by bytes per element");
        }

        // The array is kept as given and getBytes returns it, so writes to it elsewhere change
        // what getSamples decodes.
        this.bytes = bytes;
        this.format = format;
    }

    public SampleBuffer(List<Sample> samples, DataTypes format) {
        this(encode(samples, format), format);
    }

    public List<Sample> getSamples() {
        List<Sample> samples = new ArrayList<Sample>();
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        // Must match the native order used by encode, so bytes produced on a machine with the
        // other byte order decode to different values.
        buffer.order(ByteOrder.nativeOrder());

        for (int i = 0, l = getSampleCount(); i < l; i++) {
            samples.add(new Sample(buffer, format));
        }

        return samples;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public DataTypes getFormat() {
        return format;
    }

    public int getSampleCount() {
        return bytes.length / Sample.sampleSize(format);
    }

    // ---------------------------------------------------------------------------------------------
    // Internal

    private static byte[] encode(List<Sample> samples, DataTypes format) {
        // An empty list gives a zero-length array, which passes the length check, counts 0 samples
        // and decodes to an empty list.
        ByteBuffer data = ByteBuffer.allocate(Sample.sampleSize(format) * samples.size());
        data.order(ByteOrder.nativeOrder());

        for (Sample sample : samples) {
            sample.write(data, format);
        }

        return data.array();
    }
}
