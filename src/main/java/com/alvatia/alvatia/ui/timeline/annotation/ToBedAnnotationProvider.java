/*
 * Adds one annotation per segment of the "sleep_stages" channel, at the first event whose code is
 * 'W', 'S' or 'R', showing that event's clock time. Segments come from
 * TimelineUtils.splitSegments, and a segment without any of these codes gets no annotation.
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

public class ToBedAnnotationProvider implements AnnotationProvider {
    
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
            // The break below stops at the first matching event, so each segment gives at most one
            // annotation.
            for (Sample event : segment) {
                if (event.getPayload().byteValue() == 'W' ||
                        event.getPayload().byteValue() == 'S' ||
                        event.getPayload().byteValue() == 'R') {
                    View v = inflater.inflate(R.layout.timeline_annotation_to_bed, null);
                    TextView toBedView = (TextView) v.findViewById(R.id.text);
                    // The time is formatted in the session's time zone.
                    String timeString = TimelineUtils.formatTime(context, event, sleepSession
                            .getTimeZone());
                    toBedView.setText(String.format(context.getString(R.string.annotation_to_bed),
                            timeString));
                    
                    // The value is seconds since the epoch and is scaled to milliseconds for the
                    // position.
                    long dateMs = (long) (event.getValue() * 1000);
                    Date pos = new Date(dateMs);
                    // The pair holds the TextView found in the inflated layout, not the layout's
                    // root view.
                    annotations.add(new Pair<Date, View>(pos, toBedView));
                    break;
                }
            }
        }
        return annotations;
    }
}
