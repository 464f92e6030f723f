/*
 * Describes the input channels for a streaming analysis: one frame length and, for each channel
 * name, how many samples fall in one frame. The sample rate is derived as samples per frame
 * divided by frame length, e.g. 256 samples over a frame length of 2.0 gives 128.0.
 */
package com.alvatia.analysis;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class InputSpec {

	private final Map<String, Integer> channelMap;

	private final double frameLength;

	public InputSpec(double frameLength) {
		this.frameLength = frameLength;
		this.channelMap = new TreeMap<String, Integer>();
	}

	public void addChannel(String name, int samplesPerFrame) {
		// Adding a name again replaces its earlier count.
		channelMap.put(name, samplesPerFrame);
	}

	public int getSamplesPerFrame(String name) {
        if(channelMap.get(name)==null)
            throw new IllegalStateException("channel not found: " + name);
		return channelMap.get(name);
	}

	public List<String> getChannelNames() {
		return new ArrayList<String>(channelMap.keySet());
	}

	public double getFrameLength() {
		return frameLength;
	}

    public double getChannelSampleRate(String name){
        if(channelMap.get(name)==null)
            throw new IllegalStateException("channel not found: " + name);
        return getSamplesPerFrame(name)/getFrameLength();
    }

}
