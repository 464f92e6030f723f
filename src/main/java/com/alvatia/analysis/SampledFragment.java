/*
 * Groups named sampled track fragments under one frame count, stored in a TreeMap so getNames
 * returns the names sorted in a new list. An unknown name yields null from getTrackFragment, and
 * adding an existing name overwrites the earlier fragment.
 */
package com.alvatia.analysis;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * data fragment type used for streaming analysis.
 * specifies frame count and sampled track fragments.
 */
public class SampledFragment {

    private final Map<String, SampledTrackFragment> sampledTrackMap;

    private final int frameCount;

    public SampledFragment(int frameCount) {
        this.frameCount = frameCount;
        sampledTrackMap = new TreeMap<String, SampledTrackFragment>();
    }

    public void addTrackFragment(String name, SampledTrackFragment data) {
        sampledTrackMap.put(name, data);
    }

    public SampledTrackFragment getTrackFragment(String name) {
        return sampledTrackMap.get(name);
    }

    public int getFrameCount() {
        return frameCount;
    }

    public List<String> getNames() {
        return new ArrayList<String>(sampledTrackMap.keySet());
    }

}
