/*
 * Carries a recording's session id, time zone, start and end times, completion flag, error code
 * and app version, all fixed at construction and exposed through getters.
 */
package com.alvatia.framework.data;

/**
 * Immutable metadata for one recording. Only timeZone is checked for null; errorCode and
 * appVersion may be null.
 */
public final class RecordingInfo implements HasStartTime {
    private final long sessionId;
    private final String timeZone;
    private final double startTime;
    private final double endTime;
    private final boolean complete;
    private final ErrorCode errorCode;
    private final String appVersion;

    /**
     * Unlike Session, no order between startTime and endTime is enforced, so an end before the
     * start is accepted.
     */
    public RecordingInfo(long sessionId, String timeZone, double startTime, double endTime, boolean complete,
            ErrorCode errorCode, String appVersion) {
        if (timeZone == null) {
            throw new IllegalArgumentException("Time zone cannot be null");
        }

        this.sessionId = sessionId;
        this.timeZone = timeZone;
        this.startTime = startTime;
        this.endTime = endTime;
        this.complete = complete;
        this.errorCode = errorCode;
        this.appVersion = appVersion;
    }

    @Override
    public long getSessionId() {
        return sessionId;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public double getStartTime() {
        return startTime;
    }

    public double getEndTime() {
        return endTime;
    }

    /**
     * May be null, and complete and errorCode are stored independently, so nothing ties a complete
     * recording to NO_ERROR.
     */
    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public boolean isComplete() {
        return complete;
    }

    public String getAppVersion() {
        return appVersion;
    }
}
