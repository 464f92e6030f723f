/*
 * Converts one SleepData record from the cloud API into a Session. The timestamps, range, parsed
 * date and timezone go to the superclass constructor. Each property becomes a Reading event, each
 * time-value track becomes a Channel of Samples with the track's data type, and each tag becomes a
 * flag. The tip ids and the updated stamp stay as public fields: TipsAndSleepSyncTask looks up
 * tips by id and compares stamps as doubles.
 */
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

public class CloudSleepSession extends Session {

    public final String updated;

    public final int[] tips;

    public CloudSleepSession(SleepData sleepData) {
        super(sleepData.startTimestamp, sleepData.endTimestamp, sleepData.sessionRangeStart,
        sleepData.sessionRangeEnd, CalendarDate.parse(sleepData.date), sleepData.timezone);
        for (Map.Entry<String, Float> property : sleepData.properties.entrySet()) {
            putEvent(property.getKey(), new Reading(property.getValue().floatValue()));
        }
        for (Map.Entry<String, TimeValueTrack> track : sleepData.timeValueTracks.entrySet()) {
            List<Sample> samples = new LinkedList<Sample>();
            for (TimeValueTrack.TimeValue timeValue : track.getValue().items) {
                samples.add(new Sample(timeValue.time, timeValue.value));
            }
            putChannel(track.getKey(), new Channel(samples, track.getValue().valueDataType));
        }
        for (int i = 0; i < sleepData.tags.length; i++) {
            addFlag(sleepData.tags[i]);
        }
        // The tips array is assigned by reference, so it is shared with the SleepData object.
        this.tips = sleepData.tips;
        this.updated = sleepData.updated;
    }
}
