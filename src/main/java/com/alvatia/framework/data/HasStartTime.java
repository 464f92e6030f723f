package com.alvatia.framework.data;

/**
 * Implemented by RecordingInfo to expose its session id as a long.
 */
public interface HasStartTime {
    public long getSessionId();
}
