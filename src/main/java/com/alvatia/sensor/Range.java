package com.alvatia.sensor;

/**
 * Describes a range of individual samples of the signal.
 */
public class Range {

    /**
     * Sample indices. No ordering between start and end is enforced.
     */
    public final long start;

    public final long end;

    public Range(long start, long end) {
        this.start = start;
        this.end = end;
    }
}
