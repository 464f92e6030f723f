/*
 * Adds one annotation per segment of the "sleep_stages" channel, at the sample
 * TimelineUtils.findGetUpEvent picks for that segment, with its clock time formatted in the
 * session's time zone. Segments come from TimelineUtils.splitSegments.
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

public class GotUpAnnotationProvider implements AnnotationProvider {
    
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
        
        // An absent channel leaves the list empty, so there are no segments and no annotations.
        List<List<Sample>> segments = TimelineUtils.splitSegments(sleepStages);
        
        for (List<Sample> segment : segments) {
            
            Sample event = TimelineUtils.findGetUpEvent(segment);
            // findGetUpEvent returns null for a segment with no 'S', 'R' or 'W' code, and such a
            // segment gets no annotation.
            if (event != null) {
                View v = inflater.inflate(R.layout.timeline_annotation_got_up, null);
                
                TextView gotUpView = (TextView) v.findViewById(R.id.text);
                
                String timeString = TimelineUtils.formatTime(context, event, sleepSession
                        .getTimeZone());
                
                gotUpView.setText(String.format(context.getString(R.string.annotation_got_up),
                        timeString));
                
                // The same sample sets both the displayed time and the position; its value is read
                // as seconds and scaled to milliseconds.
                long dateMs = (long) (event.getValue() * 1000);
                Date pos = new Date(dateMs);
                annotations.add(new Pair<Date, View>(pos, v));
            }
        }
        return annotations;
    }
}
