/*
 * Collects the named tracks from one streaming analysis step, keyed by track name so that each
 * name appears at most once.
 */
package com.alvatia.framework.analysis;

import com.alvatia.framework.data.Track;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AnalysisResult {

    private Map<String, Track> tracks = new HashMap<String, Track>();

    public List<Track> getTracks() {
        // Returns a new list in HashMap iteration order, not insertion order.
        return new ArrayList<Track>(tracks.values());
    }

    public void addTrack(Track bean) {
        if (tracks.keySet().contains(bean.getName())) {
            throw new IllegalArgumentException("Duplicate track name " + bean.getName());
        }
        tracks.put(bean.getName(), bean);
    }
}
