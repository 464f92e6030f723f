/*
 * Adds at most one annotation per segment of the "sleep_stages" channel. It is placed at the first
 * counted 'A' event and shows how many 'A' events were counted. Segments come from
 * TimelineUtils.splitSegments, and findAwayFromBed counts within a window that starts after the
 * first 'S' or 'R' and stops before a closing 'G' and before the window's last event.
 */
package com.alvatia.alvatia.ui.timeline.annotation;

import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.alvatia.alvatia.R;
import com.alvatia.alvatia.ui.timeline.TimelineUtils;
import com.alvatia.framework.data.Channel;
import com.alvatia.framework.data.Sample;
import com.alvatia.framework.measurement.StoredSessionData;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AwayFromBedAnnotationProvider implements AnnotationProvider {
    
    @Override
    public List<Pair<Date, View>> getAnnotations(Context context, StoredSessionData sleepSession) {
        List<Pair<Date, View>> annotations = new ArrayList<>();
        
        // Read model
        LayoutInflater inflater = LayoutInflater.from(context);
        
        List<Sample> sleepStages = new ArrayList<>();
        
        Channel sleepStageChannel = sleepSession.getSeries("sleep_stages");
        if (sleepStageChannel != null) {
            sleepStages = sleepStageChannel.getSamples();
        }
        
        List<List<Sample>> segments = TimelineUtils.splitSegments(sleepStages);
        
        for (List<Sample> segment : segments) {
            Pair<Date, Integer> awayFromBed = findAwayFromBed(segment);
            
            // Segments without a qualifying 'A' event give null and are skipped.
            if (awayFromBed != null) {
                View v = inflater.inflate(R.layout.timeline_annotation_away_from_bed, null);
                
                ((TextView) v.findViewById(R.id.text)).setText(context
                        .getString(R.string.annotation_away_from_bed)
                        + " "
                        + awayFromBed.second
                        + " "
                        + context.getResources()
                                .getQuantityString(R.plurals.times, awayFromBed.second));
                annotations.add(new Pair<Date, View>(awayFromBed.first, v));
            }
        }
        
        return annotations;
    }
    
    /**
     * Finds the start data and episode count for away from bed episodes.
     */
    private static Pair<Date, Integer> findAwayFromBed(List<Sample> segment) {
        // start becomes the index after the first 'S' or 'R'. The -1 set on each non-matching pass
        // is what remains when none is found, and the i >= 0 guard below then counts nothing. An
        // empty segment keeps 0, but end is also 0.
        int start = 0;
        for (int i = 0; i < segment.size(); i++) {
            if (segment.get(i).getPayload().byteValue() == 'S' ||
                    segment.get(i).getPayload().byteValue() == 'R') {
                start = i + 1;
                break;
            }
            start = -1;
        }
        int end = segment.size();
        if (!segment.isEmpty() && segment.get(segment.size() - 1)
                .getPayload().byteValue() == 'G') {
            end--;
        }
        
        int episodes = 0;
        Date startTime = null;
        // Example: codes W S A S A A G give start 2 and end 6. Indexes 2 and 4 are counted, and
        // index 5 is end - 1 and skipped, so the result is the time of index 2 with a count of 2.
        for (int i = start; i >= 0 && i < end; i++) {
            if (segment.get(i).getPayload().byteValue() == 'A' &&
                    i != end - 1) {
                if (startTime == null) {
                    long timeMs = (long) (segment.get(i).getValue() * 1000);
                    startTime = new Date(timeMs);
                }
                episodes++;
            }
        }
        if (startTime != null) {
            return new Pair<>(startTime, episodes);
        } else {
            return null;
        }
    }
}
