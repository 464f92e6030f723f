/*
 * Builds snoring annotations for each segment of the "sleep_stages" channel, then appends the
 * annotations from createNoSnoringAnnotations, so the result is grouped by kind rather than
 * ordered by time. A segment's total sums the payloads of the "snoring_episodes" samples whose
 * time falls in the half-open range from its first to its last event. That total is formatted as a
 * duration in seconds. A segment with no such sample but with a get-up event is marked at that
 * event instead.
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

/**
 * A class to get model for snoring episodes annotations.
 */
public class SnoringAnnotationProvider implements AnnotationProvider {
    
    @Override
    public List<Pair<Date, View>> getAnnotations(Context context, StoredSessionData sleepSession) {
        List<Pair<Date, View>> annotations = new ArrayList<>();
        
        // Read model
        LayoutInflater inflater = LayoutInflater.from(context);
        
        List<Sample> sleepStages = new ArrayList<>();
        List<Sample> snoringEpisodes = new ArrayList<>();
        
        Channel sleepStageChannel = sleepSession.getSeries("sleep_stages");
        if (sleepStageChannel != null) {
            sleepStages = sleepStageChannel.getSamples();
        }
        Channel snoringEpisodeChannel = sleepSession.getSeries("snoring_episodes");
        if (snoringEpisodeChannel != null) {
            snoringEpisodes = snoringEpisodeChannel.getSamples();
        }
        
        // getSegmentBoundaries returns the first and last sample of each segment; an absent
        // channel yields no pairs.
        for (Pair<Sample, Sample> boundaries : TimelineUtils.getSegmentBoundaries(sleepStages)) {
            Sample start = null;
            float snoringTime = 0;
            
            // A snoring sample whose time equals the segment's last event falls outside the range
            // and is not counted for that segment.
            for (Sample snoringEpisode : snoringEpisodes) {
                if (boundaries.first.getValue() <= snoringEpisode.getValue() &&
                        snoringEpisode.getValue() < boundaries.second.getValue()) {
                    // The position is the first matching sample in channel order, and each
                    // matching payload, read as seconds, is added to the total.
                    start = (start == null ? snoringEpisode : start);
                    snoringTime += snoringEpisode.getPayload().floatValue();
                }
            }
            
            // A zero total gives no annotation even when matching samples exist, and
            // createNoSnoringAnnotations does not mark such a segment either, because it has
            // samples in range. Example: payloads 300 and 330 sum to 630 s, which rounds up to 11
            // minutes.
            if (snoringTime != 0) {
                View v = inflater.inflate(R.layout.timeline_annotation_snoring, null);
                
                String durationStr = DurationFormatter.formatDuration(context,
                        snoringTime, R.string.annotation_snoring_min,
                        R.string.annotation_snoring_hr_min);
                
                ((TextView) v.findViewById(R.id.text)).setText(durationStr);
                long dateMs = (long) (start.getValue() * 1000);
                Date pos = new Date(dateMs);
                annotations.add(new Pair<Date, View>(pos, v));
            }
        }
        annotations.addAll(createNoSnoringAnnotations(context, sleepSession));
        return annotations;
    }
    
    /**
     * Reads both channels again independently and returns one annotation for each segment that has
     * no snoring sample in its range but has a get-up event from TimelineUtils.findGetUpEvent.
     */
    private static List<Pair<Date, View>> createNoSnoringAnnotations(Context context,
            StoredSessionData sleepSession) {
        List<Pair<Date, View>> annotations = new ArrayList<>();
        LayoutInflater inflater = LayoutInflater.from(context);
        
        List<Sample> sleepStages = new ArrayList<>();
        List<Sample> snoringEpisodes = new ArrayList<>();
        
        Channel snoringEpisodeChannel;
        
        Channel sleepStageChannel = sleepSession.getSeries("sleep_stages");
        if (sleepStageChannel != null) {
            sleepStages = sleepStageChannel.getSamples();
        }
        snoringEpisodeChannel = sleepSession.getSeries("snoring_episodes");
        if (snoringEpisodeChannel != null) {
            snoringEpisodes = snoringEpisodeChannel.getSamples();
        }
        
        List<Sample> getUpEvents = new ArrayList<>();
        // Get-up events are collected from all segments first, then matched back to segments by
        // time below.
        for (List<Sample> segment : TimelineUtils.splitSegments(sleepStages)) {
            Sample getUpEvent = TimelineUtils.findGetUpEvent(segment);
            if (getUpEvent != null) {
                getUpEvents.add(getUpEvent);
            }
        }
        
        for (Pair<Sample, Sample> boundaries : TimelineUtils.getSegmentBoundaries(sleepStages)) {
            boolean snoringPresent = false;
            
            for (Sample snoringEpisode : snoringEpisodes) {
                if (boundaries.first.getValue() <= snoringEpisode.getValue() &&
                        snoringEpisode.getValue() < boundaries.second.getValue()) {
                    snoringPresent = true;
                    break;
                }
            }
            
            if (!snoringPresent) {
                Sample getUpEvent = null;
                for (Sample candidate : getUpEvents) {
                    // The end test is inclusive, unlike the snoring range, because findGetUpEvent
                    // can return the segment's last event.
                    if (boundaries.first.getValue() <= candidate.getValue() &&
                            candidate.getValue() <= boundaries.second.getValue()) {
                        getUpEvent = candidate;
                        break;
                    }
                }
                if (getUpEvent != null) {
                    View v = inflater.inflate(R.layout.timeline_annotation_snoring, null);
                    // The triangles view is hidden, and a fixed text resource is shown in place of
                    // a duration.
                    v.findViewById(R.id.triangles).setVisibility(View.GONE);
                    
                    ((TextView) v.findViewById(R.id.text))
                            .setText(R.string.annotation_no_snoring_detected);
                    
                    long dateMs = (long) (getUpEvent.getValue() * 1000);
                    Date pos = new Date(dateMs);
                    
                    annotations.add(new Pair<Date, View>(pos, v));
                }
            }
        }
        return annotations;
    }
}
