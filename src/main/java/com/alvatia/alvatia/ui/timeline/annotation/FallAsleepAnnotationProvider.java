/*
 * Adds one annotation per segment of the "sleep_stages" channel, at the first event with code 'S'
 * or 'R'. It shows how long before that event the directly preceding 'W' event came. Segments come
 * from TimelineUtils.splitSegments, and the text comes from DurationFormatter using the
 * fall-asleep minute and hour-minute resources.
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
 * A class to get model for falls asleep annotations.
 */
public class FallAsleepAnnotationProvider implements AnnotationProvider {
    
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
            // Only the first 'S' or 'R' in a segment is used, because the break below stops the
            // scan. Segments with neither code get no annotation.
            for (int i = 0; i < segment.size(); i++) {
                if (segment.get(i).getPayload().byteValue() == 'S' ||
                        segment.get(i).getPayload().byteValue() == 'R') {
                    double duration = 0.0;
                    // The gap is measured only when the event directly before is 'W'. Otherwise,
                    // including at index 0, the duration stays 0 and formats as zero minutes.
                    // Example: 'W' at 1000 s and 'S' at 1900 s give 900 s, shown as 15 minutes.
                    if (i - 1 >= 0 && segment.get(i - 1)
                            .getPayload().byteValue() == 'W') {
                        duration = segment.get(i).getValue() - segment.get(i - 1).getValue();
                    }
                    
                    View v = inflater.inflate(R.layout.timeline_annotation_fall_asleep, null);
                    
                    String durationStr = DurationFormatter.formatDuration(context, duration,
                            R.string.annotation_fall_asleep_min,
                            R.string.annotation_fall_asleep_hr_min);
                    ((TextView) v.findViewById(R.id.text)).setText(durationStr);
                    long dateMs = (long) (segment.get(i).getValue() * 1000);
                    Date pos = new Date(dateMs);
                    annotations.add(new Pair<Date, View>(pos, v));
                    break;
                }
            }
        }
        
        return annotations;
    }
}
