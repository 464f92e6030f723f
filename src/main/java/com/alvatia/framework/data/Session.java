/*
 * Collects one session's start and end times, range bounds, date and time zone, together with
 * named channels, named readings and a set of text flags. The constructor validates the times and
 * required fields. Afterwards channels and events can be added or replaced by name, and every name
 * set comes back as a sorted copy.
 */
package com.alvatia.framework.data;

import com.alvatia.framework.codec.CalendarDate;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class Session {
    /**
     * Natural-order TreeMaps keep names sorted, and a null name makes put or get throw
     * NullPointerException.
     */
    private final Map<String, Channel> channels = new TreeMap<String, Channel>();
    private final Map<String, Reading> events = new TreeMap<String, Reading>();

    private final Set<String> flags = new TreeSet<String>();
    private final double startTime;
    private final double endTime;
    private final double sessionRangeStart;
    private final double sessionRangeEnd;
    private final CalendarDate date;
    private final String timeZone;

    public Session(double startTime, double endTime, double sessionRangeStart,
            double sessionRangeEnd, CalendarDate date, String timeZone) {

        // Equal bounds pass. The checks run in order and the first failure throws, so start 5 with
        // end 3 fails before the date is examined.
        if (startTime > endTime) {
            throw new IllegalArgumentException("startTime > endTime");
        } else if (sessionRangeStart > sessionRangeEnd) {
            throw new IllegalArgumentException("sessionRangeStartTime > sessionRangeEndTime");
        } else if (date == null) {
            throw new IllegalArgumentException("Date cannot be null");
        } else if (timeZone == null) {
            throw new IllegalArgumentException("Time zone cannot be null");
        }

        this.startTime = startTime;
        this.endTime = endTime;
        this.sessionRangeStart = sessionRangeStart;
        this.sessionRangeEnd = sessionRangeEnd;
        this.date = date;
        this.timeZone = timeZone;
    }

    /**
     * Unlike Recording.addTrack, a repeated name silently replaces the earlier channel.
     */
    public void putChannel(String name, Channel channel) {
        channels.put(name, channel);
    }

    /**
     * Returns null for a name that was never put.
     */
    public Channel getChannel(String name) {
        return channels.get(name);
    }

    /**
     * A repeated event name replaces the earlier reading.
     */
    public void putEvent(String name, Reading reading) {
        events.put(name, reading);
    }

    public Reading getEvent(String name) {
        return events.get(name);
    }

    /**
     * Adding the same flag twice leaves one entry.
     */
    public void addFlag(String flag) {
        flags.add(flag);
    }

    public double getStartTime() {
        return startTime;
    }

    public double getEndTime() {
        return endTime;
    }

    public double getSessionRangeStart() {
        return sessionRangeStart;
    }

    public double getSessionRangeEnd() {
        return sessionRangeEnd;
    }

    public CalendarDate getDate() {
        return date;
    }

    public String getTimeZone() {
        return timeZone;
    }

    /**
     * These getters return copies, so callers can change the returned sets without touching the
     * session.
     */
    public Set<String> getFlags() {
        return new TreeSet<String>(flags);
    }

    public Set<String> getChannelNames() {
        return new TreeSet<String>(channels.keySet());
    }

    public Set<String> getEventNames() {
        return new TreeSet<String>(events.keySet());
    }
}
