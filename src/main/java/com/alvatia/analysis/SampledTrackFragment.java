/*
 * Sampled track fragment: the copied bytes and format from TrackFragment, plus the number of
 * samples per frame.
 */
package com.alvatia.analysis;

public class SampledTrackFragment extends TrackFragment {

    private final int samplesPerFrame;

    public SampledTrackFragment(byte[] data, int samplesPerFrame, String format) {
        super(data, format);
        this.samplesPerFrame = samplesPerFrame;
    }

    public int getSamplesPerFrame() {
        return samplesPerFrame;
    }

}
