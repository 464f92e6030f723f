/*
 * Holds the frame length and the channel descriptors used to build a streaming analysis input
 * spec.
 */
package com.alvatia.framework.analysis;

import com.alvatia.encoding.ItemDescriptor;

import java.util.List;

public class StreamingAnalysisConfig {
    private final float frameLength;
    private final List<ItemDescriptor> channels;

    public StreamingAnalysisConfig(float frameLength, List<ItemDescriptor> channels) {
        // channels must not be null; the list is stored as given, not copied.
        if (channels == null) {
            throw new NullPointerException("Given track descriptors is null");
        }

        this.frameLength = frameLength;
        this.channels = channels;
    }

    public float getFrameLength() {
        return frameLength;
    }

    public List<ItemDescriptor> getChannels() {
        return channels;
    }
}
