/*
 * Static helpers that the timeline annotation providers use to read session channels and to
 * interpret samples by their payload codes. splitSegments cuts a list into segments that each
 * close on a 'G' code, and getSegmentBoundaries, findGetUpEvent, indexOfCode and indexOfNotCode
 * all work on those segments. groupEpisodes cuts integer-coded lists into episodes running from
 * code 0 to code 2 or 4. formatTime renders a sample value, read as seconds since the epoch, as a
 * clock time in a named zone.
 */
package com.alvatia.alvatia.ui.timeline;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.Pair;

import com.alvatia.framework.data.Channel;
import com.alvatia.framework.data.Sample;
import com.alvatia.framework.measurement.StoredSessionData;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

public class TimelineUtils {
    
    /**
     * Helper method to access events of a single type.
     */
    public static List<Sample> getEventsOfType(StoredSessionData session, String type) {
        // A session with no channel for the type gets this empty list back rather than null.
        List<Sample> events = new ArrayList<>();
        Channel channel = session.getSeries(type);
        if (channel != null) {
            events = channel.getSamples();
        }
        return events;
    }
    
    /**
     * Splits the sleep stage events into segments.
     * 
     * Does not handle inconsistencies in the input.
     */
    public static List<List<Sample>> splitSegments(List<Sample> events) {
        LinkedList<List<Sample>> segments = new LinkedList<List<Sample>>();
        // Both loops share i. The inner loop advances it through the segment, and the outer i++
        // then steps past the closing event. Each segment's first event is added without a check,
        // so a segment is never empty and never closes on its own first event. Example: codes W S
        // G W G give [W S G] and [W G], and W S with no 'G' gives [W S].
        for (int i = 0; i < events.size(); i++) {
            List<Sample> segment = new ArrayList<Sample>();
            segment.add(events.get(i));
            segments.add(segment);
            for (i = i + 1; i < events.size(); i++) {
                segment.add(events.get(i));
                if (events.get(i).getPayload().byteValue() == 'G') {
                    break;
                }
            }
        }
        return segments;
    }
    
    /**
     * Returns the start and end point of the segments.
     */
    public static List<Pair<Sample, Sample>> getSegmentBoundaries(List<Sample> sleepStageEvents) {
        LinkedList<Pair<Sample, Sample>> boundaries = new LinkedList<>();
        // Every segment holds at least one sample, so both lookups below are in range; an empty
        // input yields no pairs.
        for (List<Sample> segment : splitSegments(sleepStageEvents)) {
            Sample start = segment.get(0);
            Sample end = segment.get(segment.size() - 1);
            boundaries.add(new Pair<Sample, Sample>(start, end));
        }
        return boundaries;
    }
    
    /**
     * Formats the time of a Sample object.
     */
    public static String formatTime(Context context, Sample time, String timeZone) {
        long dateMs = (long) (time.getValue() * 1000);
        Date date = new Date(dateMs);
        Calendar cal = GregorianCalendar.getInstance();
        cal.setTime(date);
        // The zone is looked up from the timeZone argument, and the hour and minute are read only
        // after it is set.
        cal.setTimeZone(TimeZone.getTimeZone(timeZone));
        
        // TimeZone.getTimeZone falls back to GMT for an unrecognised ID, so in that case these
        // fields are GMT clock values.
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        
        DecimalFormat hourFormat = new DecimalFormat("0");
        DecimalFormat minuteFormat = new DecimalFormat("00");
        
        String formattedTime;
        
        // Follows the device's 12/24-hour setting. Example: 13:07 gives "1.07 pm" or "13.07",
        // 00:05 gives "12.05 am" or "00.05", and 12:30 gives "12.30 pm".
        if (!DateFormat.is24HourFormat(context)) {
            String ampm;
            if (hour >= 0 && hour < 12) {
                ampm = " am";
            } else {
                ampm = " pm";
            }
            
            String hour_str;
            if (hour == 0) {
                hour_str = hourFormat.format(hour + 12);
            } else if (hour > 12) {
                hour_str = hourFormat.format(hour - 12);
            } else {
                hour_str = hourFormat.format(hour);
            }
            
            formattedTime = hour_str + "." + minuteFormat.format(minute) + ampm;
        } else {
            formattedTime = minuteFormat.format(hour) + "." + minuteFormat.format(minute);
        }
        
        return formattedTime;
    }
    
    /**
     * Returns a list episodes from a list of alarm events.
     */
    public static List<List<Sample>> groupEpisodes(List<Sample> alarmEvents) {
        List<List<Sample>> episodes = new ArrayList<>();
        // Events are consumed with remove(0), so working on a copy leaves the caller's list
        // intact.
        List<Sample> events = new ArrayList<>(alarmEvents);
        // Each pass discards events up to the next code 0, then collects from it through the next
        // code 2 or 4, or to the end of the list. Example: codes 1 0 1 1 2 3 0 4 give [0 1 1 2]
        // and [0 4]. A 0 inside an open episode does not start another one.
        while (!events.isEmpty()) {
            // Fast forward to the start of the next episode
            while (!events.isEmpty() && events.get(0).getPayload().intValue() != 0) {
                // Skip non-start code
                events.remove(0);
            }
            List<Sample> episode = null;
            // Read episode
            while (events.size() > 0) {
                if (episode == null) {
                    episode = new ArrayList<>();
                }
                Sample event = events.remove(0);
                episode.add(event);
                if (event.getPayload().intValue() == 2 || event.getPayload().intValue() == 4 || events
                        .isEmpty()) {
                    // Episode end
                    episodes.add(episode);
                    break;
                }
            }
        }
        return episodes;
    }
    
    /**
     * Returns null when no event has code 'S', 'R' or 'W'. Otherwise it returns the first 'A'
     * after the last 'S' or 'R', falling back to the last event. Example: W S A S A G returns the
     * 'A' at index 4, and W S G returns the 'G'.
     */
    public static Sample findGetUpEvent(List<Sample> events) {
        boolean hasGetUp = false;
        for (Sample event : events) {
            if (event.getPayload().byteValue() == 'S' ||
                    event.getPayload().byteValue() == 'R' ||
                    event.getPayload().byteValue() == 'W') {
                hasGetUp = true;
                break;
            }
        }
        if (hasGetUp) {
            // When only 'W' is present, no break happens and start stays at the last index, so the
            // last event is returned either way.
            int start = events.size() - 1;
            for (int i = start; i >= 0; i--) {
                if (events.get(i).getPayload().byteValue() == 'S' ||
                        events.get(i).getPayload().byteValue() == 'R') {
                    start = i + 1;
                    break;
                }
            }
            for (int i = start; i < events.size(); i++) {
                if (events.get(i).getPayload().byteValue() == 'A') {
                    return events.get(i);
                }
            }
            return events.get(events.size() - 1);
        } else {
            return null;
        }
    }
    
    /**
     * Returns -1 when no event from fromIndex onward matches, including when fromIndex is at or
     * past the end.
     */
    public static int indexOfCode(List<Sample> events, char code, int fromIndex) {
        for (int i = fromIndex; i < events.size(); i++) {
            if (events.get(i).getPayload().byteValue() == code) {
                return i;
            }
        }
        return -1;
    }
    
    public static int indexOfNotCode(List<Sample> events, char code, int fromIndex) {
        for (int i = fromIndex; i < events.size(); i++) {
            if (events.get(i).getPayload().byteValue() != code) {
                return i;
            }
        }
        return -1;
    }
}
