/*
 * Adds one annotation per segment of the "sleep_stages" channel. It is placed at the segment's
 * first 'R' event and shows the summed length of the segment's runs of consecutive 'R' events.
 * Runs are found with TimelineUtils.indexOfCode and indexOfNotCode, and the total is formatted by
 * DurationFormatter with the restless-sleep resources.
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

public class RestlessSleepAnnotationProvider implements AnnotationProvider {
    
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
            Double duration = null;
            Date pos = null;
            int start = 0;
            // Each run is measured from its first 'R' to the first later non-'R' event, or to the
            // segment's last event when the run reaches the end. Example: W@0 R@100 R@200 S@400
            // R@500 G@800 gives 300 s plus 300 s, shown as 10 minutes.
            while (true) {
                int startIdx = TimelineUtils.indexOfCode(segment, 'R', start);
                if (startIdx == -1) {
                    break;
                }
                int endIdx = TimelineUtils.indexOfNotCode(segment, 'R', startIdx + 1);
                if (endIdx == -1) {
                    endIdx = segment.size() - 1;
                }
                // The next search resumes after endIdx, which is either a non-'R' event or the
                // last index, so that search then returns -1.
                start = endIdx + 1;
                // pos and duration are set together, on the first run only, so duration is
                // non-null whenever pos is. A lone 'R' at the end of a segment adds 0.
                if (pos == null) {
                    long dateMs = (long) (segment.get(startIdx).getValue() * 1000);
                    pos = new Date(dateMs);
                    duration = 0.0;
                }
                duration += segment.get(endIdx).getValue() - segment.get(startIdx).getValue();
            }
            
            if (pos != null) {
                View v = inflater.inflate(R.layout.timeline_annotation_restless_sleep, null);
                
                String durationStr = DurationFormatter.formatDuration(context, duration,
                        R.string.annotation_restless_sleep_min,
                        R.string.annotation_restless_sleep_hr_min);
                
                ((TextView) v.findViewById(R.id.text)).setText(durationStr);
                annotations.add(new Pair<Date, View>(pos, v));
            }
        }
        return annotations;
    }
    
}
