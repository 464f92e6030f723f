/*
 * Holds the outcome of one batch analysis for a fixed start and end time: named float properties,
 * named time-value track fragments and a set of tags, each filled in through setters after
 * construction. TreeMap and TreeSet keep the names sorted, so every name list comes back in
 * ascending order as a new list.
 */
package com.alvatia.analysis;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class BatchAnalysisResult {

    private final Map<String, Float> propertyMap = new TreeMap<String, Float>();

    private final Map<String, TimeValueTrackFragment> trackFragmentMap = new TreeMap<String, TimeValueTrackFragment>();

    private final Set<String> tags = new TreeSet<String>();

    private final double startTime;

    private final double endTime;

    public BatchAnalysisResult(double startTime, double endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public double getStartTime() {
        return startTime;
    }

    public double getEndTime() {
        return endTime;
    }

    public float getProperty(String name) {
        // Unboxes the stored Float, so a name that was never set throws NullPointerException
        // rather than returning a default.
        return propertyMap.get(name);
    }

    public void setProperty(String name, float value) {
        propertyMap.put(name, value);
    }

    public List<String> getPropertyNames() {
        return new ArrayList<String>(propertyMap.keySet());
    }

    public void setTimeValueData(String name, TimeValueTrackFragment data) {
        trackFragmentMap.put(name, data);
    }

    public TimeValueTrackFragment getTimeValueData(String name) {
        return trackFragmentMap.get(name);
    }

    public List<String> getTimeValueDataNames() {
        return new ArrayList<String>(trackFragmentMap.keySet());
    }

    public List<String> getTags() {
        return new ArrayList<String>(tags);
    }

    public void addTag(String tag) {
        // Duplicate tags collapse into a single entry.
        tags.add(tag);
    }

}
