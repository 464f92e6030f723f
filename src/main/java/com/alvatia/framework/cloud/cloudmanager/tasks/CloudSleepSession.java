package com.alvatia.framework.cloud.cloudmanager.tasks;

import com.alvatia.framework.codec.CalendarDate;
import com.alvatia.framework.cloud.cloudapi.model.SleepData;
import com.alvatia.framework.cloud.cloudapi.model.TimeValueTrack;
import com.alvatia.framework.data.Channel;
import com.alvatia.framework.data.Reading;
import com.alvatia.framework.data.Sample;
import com.alvatia.framework.data.Session;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Local session built from one cloud SleepData record.
 */
public class CloudSleepSession extends Session {

    public final String updated;

    public final int[] tips;

    public CloudSleepSession(SleepData d) {
        super(d.startTimestamp, d.endTimestamp, d.sessionRangeStart,
        d.sessionRangeEnd, CalendarDate.parse(d.date), d.timezone);
        // Each scalar property becomes an event named by its key.
        for (Map.Entry<String, Float> pv : d.properties.entrySet()) {
            putEvent(pv.getKey(), new Reading(pv.getValue().floatValue()));
        }
        for (Map.Entry<String, TimeValueTrack> vs : d.timeValueTracks.entrySet()) {
            // Samples keep the order of the track items.
            List<Sample> samples = new LinkedList<Sample>();
            for (TimeValueTrack.TimeValue vt : vs.getValue().items) {
                samples.add(new Sample(vt.time, vt.value));
            }
            putChannel(vs.getKey(), new Channel(samples, vs.getValue().valueDataType));
        }
        String[] tagArr = d.tags;
        int len = tagArr.length;
        for (int i = 0; i < len; i++) {
            addFlag(tagArr[i]);
        }
        // The tips array is shared with the SleepData, not copied. updated stays the raw string
        // that latestUpdated parses as a number.
        this.tips = d.tips;
        this.updated = d.updated;
    }
}
