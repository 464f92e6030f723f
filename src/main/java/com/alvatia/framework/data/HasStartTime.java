package com.alvatia.framework.data;

/**
 * Implemented by RecordingInfo to expose its start time as a long.
 */
public interface HasStartTime {
    public long getStartTime();
}
