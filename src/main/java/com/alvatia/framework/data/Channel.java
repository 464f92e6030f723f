/*
 * Holds samples for one Session channel. Storage, length checks and encoding go to a SampleBuffer
 * built from raw bytes or from Sample objects, in a format resolved by name through DataTypes.
 */
package com.alvatia.framework.data;

import com.alvatia.framework.codec.DataTypes;

import java.util.List;

public class Channel {
    private final SampleBuffer data;

    public Channel(byte[] bytes, String format) {
        // A byte count that is not a whole number of samples makes SampleBuffer throw
        // IllegalArgumentException.
        this.data = new SampleBuffer(bytes, DataTypes.fromName(format));
    }

    public Channel(List<Sample> samples, String format) {
        this.data = new SampleBuffer(samples, DataTypes.fromName(format));
    }

    public List<Sample> getSamples() {
        // Decodes a fresh list from the stored bytes on each call.
        return data.getSamples();
    }

    public byte[] getBytes() {
        return data.getBytes();
    }

    public String getFormat() {
        return data.getFormat().getName();
    }
}
