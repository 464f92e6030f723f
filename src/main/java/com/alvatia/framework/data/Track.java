/*
 * Pairs a track name with a SampleBuffer, built from raw bytes or from Sample objects in a format
 * resolved by name through DataTypes.
 */
package com.alvatia.framework.data;

import com.alvatia.framework.codec.DataTypes;

import java.util.List;

public final class Track {
    private final String name;
    private final SampleBuffer data;

    public Track(String name, byte[] bytes, String format) {
        this.name = name;
        this.data = new SampleBuffer(bytes, DataTypes.fromName(format));
    }

    public Track(String name, List<Sample> samples, String format) {
        this.name = name;
        this.data = new SampleBuffer(samples, DataTypes.fromName(format));
    }

    /**
     * Recording uses this name as the unique key for the track.
     */
    public String getName() {
        return name;
    }

    public byte[] getBytes() {
        return data.getBytes();
    }

    public String getFormat() {
        return data.getFormat().getName();
    }

    /**
     * Decodes a fresh list from the stored bytes on every call.
     */
    public List<Sample> getSamples() {
        return data.getSamples();
    }
}
