/*
 * Builds one timeline annotation for each alarm episode in the session's "alarm_event" channel.
 * TimelineUtils.groupEpisodes splits the samples into episodes. Each episode's first event
 * supplies both the title time, formatted in the session's time zone, and the annotation's
 * position. The episode's codes are counted into snooze and ignore tallies, which are shown on the
 * inflated alarm layout.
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
 * A class to get model for alarm annotations.
 */
public class AlarmAnnotationProvider implements AnnotationProvider {
    
    @Override
    public List<Pair<Date, View>> getAnnotations(Context context, StoredSessionData sleepSession) {
        List<Pair<Date, View>> annotations = new ArrayList<>();
        
        // Read model
        LayoutInflater inflater = LayoutInflater.from(context);
        
        List<Sample> events = new ArrayList<>();
        
        Channel alarmEventChannel = sleepSession.getSeries("alarm_event");
        if (alarmEventChannel != null) {
            events = alarmEventChannel.getSamples();
        }
        
        // A missing channel leaves events empty, which yields no episodes and an empty result.
        List<List<Sample>> episodes = TimelineUtils.groupEpisodes(events);
        
        // groupEpisodes adds an episode only after putting an event into it, so episode.get(0) is
        // always present.
        for (List<Sample> episode : episodes) {
            String title = String.format(context.getString(R.string.alarm_at),
                    TimelineUtils.formatTime(context, episode.get(0), sleepSession.getTimeZone()));
            
            int snoozes = 0;
            int ignores = 0;
            
            // Code 1 counts as a snooze, and codes 3 and 4 count as ignores, so an episode closed
            // by code 4 adds one ignore. Other codes are not counted.
            for (Sample event : episode) {
                if (event.getPayload().intValue() == 1) {
                    snoozes++;
                } else
                if (event.getPayload().intValue() == 3 ||
                        event.getPayload().intValue() == 4) {
                    ignores++;
                }
            }
            
            String snoozesStr = null;
            if (snoozes > 0) {
                snoozesStr = String.format(context.getString(R.string.snoozed_x_times), snoozes,
                        context.getResources().getQuantityString(R.plurals.times, snoozes));
            }
            String ignoresStr = null;
            if (ignores > 0) {
                ignoresStr = String.format(context.getString(R.string.ignored_x_times),
                        ignores, context.getResources().getQuantityString(R.plurals.times, ignores));
            }
            
            View v = inflater.inflate(R.layout.timeline_annotation_alarm, null);
            
            ((TextView) v.findViewById(R.id.top_label)).setText(title);
            // A zero count leaves its string null and hides that label; the setText(null) calls
            // below then only clear the hidden view.
            v.findViewById(R.id.snoozed_label)
                    .setVisibility(snoozesStr != null ? View.VISIBLE : View.GONE);
            v.findViewById(R.id.ignored_label)
                    .setVisibility(ignoresStr != null ? View.VISIBLE : View.GONE);
            ((TextView) v.findViewById(R.id.snoozed_label)).setText(snoozesStr);
            ((TextView) v.findViewById(R.id.ignored_label)).setText(ignoresStr);
            // Sample values are seconds and are scaled to milliseconds for Date.
            long dateMs = (long) (episode.get(0).getValue() * 1000);
            Date pos = new Date(dateMs);
            annotations.add(new Pair<Date, View>(pos, v));
        }
        
        return annotations;
    }
}
