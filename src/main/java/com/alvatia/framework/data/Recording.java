/*
 * Groups the tracks of one recording with its RecordingInfo, keyed by track name and kept in
 * sorted name order.
 */
package com.alvatia.framework.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class Recording {
    private final RecordingInfo info;
    private final Map<String, Track> tracks;

    public Recording(RecordingInfo info) {
        this.info = info;
        tracks = new TreeMap<String, Track>();
    }

    /**
     * Returns a new list in name order, so changes to it do not affect the recording.
     */
    public List<Track> getTracks() {
        return new ArrayList<Track>(tracks.values());
    }

    public Track getTrack(String name) {
        return tracks.get(name);
    }

    public Set<String> getTrackNames() {
        return new TreeSet<String>(tracks.keySet());
    }

    /**
     * Names must be unique. A second track with the same name throws IllegalArgumentException and
     * leaves the first one in place.
     */
    public void addTrack(Track track) {
        if (tracks.keySet().contains(track.getName())) {
            throw new IllegalArgumentException("Duplicate track name " + track.getName());
        }

        tracks.put(track.getName(), track);
    }

    public RecordingInfo getInfo() {
        return info;
    }
}
