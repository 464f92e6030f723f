/*
 * Holds one session row for ORMLite: the app version, time zone, start and end times, frame count,
 * a closed flag and an error string. All of these are declared NOT NULL, so every scalar setter
 * must be called before the row is created. The id comes from the database on insert. The two
 * collections are not columns; ORMLite fills them on query with child rows whose foreign field
 * refers to this session.
 */
package com.alvatia.framework.db.model.v6;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Collection;

@DatabaseTable
public class SessionEntity {

    /**
     * Remains null until the DAO creates the row and copies the generated key back into this
     * field.
     */
    @DatabaseField(canBeNull = false, generatedId = true)
    private Long id;

    @DatabaseField(canBeNull = false)
    private String appVersion;

    @DatabaseField(canBeNull = false)
    private String timeZone;

    @DatabaseField(canBeNull = false)
    private Double startTime;

    @DatabaseField(canBeNull = false)
    private Double endTime;

    @DatabaseField(canBeNull = false)
    private Long frameCount;

    @DatabaseField(canBeNull = false)
    private Boolean closed;

    @DatabaseField(canBeNull = false)
    private String error;

    /**
     * Populated by ORMLite when the session is loaded through a DAO; passing a plain collection to
     * the setter stores no child rows.
     */
    @ForeignCollectionField
    private Collection<SessionTimeValueTrackEntity> timeValueTracks;

    @ForeignCollectionField
    private Collection<SessionSampledTrackEntity> sampledTracks;

    public Long getId() {
        return id;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public Double getStartTime() {
        return startTime;
    }

    public void setStartTime(double startTime) {
        this.startTime = startTime;
    }

    public Double getEndTime() {
        return endTime;
    }

    public void setEndTime(double endTime) {
        this.endTime = endTime;
    }

    public Long getFrameCount() {
        return frameCount;
    }

    public void setFrameCount(long frameCount) {
        this.frameCount = frameCount;
    }

    /**
     * Boxed and null on a freshly built entity until setClosed runs, so unboxing the result in a
     * condition would throw.
     */
    public Boolean isClosed() {
        return closed;
    }

    public void setClosed(boolean closed) {
        this.closed = closed;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public Collection<SessionTimeValueTrackEntity> getTimeValueTracks() {
        return timeValueTracks;
    }

    public void setTimeValueTracks(Collection<SessionTimeValueTrackEntity> timeValueTracks) {
        this.timeValueTracks = timeValueTracks;
    }

    public Collection<SessionSampledTrackEntity> getSampledTracks() {
        return sampledTracks;
    }

    public void setSampledTracks(Collection<SessionSampledTrackEntity> sampledTracks) {
        this.sampledTracks = sampledTracks;
    }
}
