/*
 * Maps one recording session row for ORMLite: a generated id, app version, time zone, start and
 * end times, frame count, closed flag and error text, all declared non-null. It also has two
 * foreign collections that ORMLite fills with track rows whose foreign field points back to this
 * session. Those track rows store this session's id as their foreign key.
 */
package com.alvatia.framework.db.model.v7;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Collection;

@DatabaseTable
public class SessionEntity {
    
    /**
     * Assigned by the database on create and null until then. There is no setter, so only ORMLite
     * writes it.
     */
    @DatabaseField(generatedId = true, canBeNull = false)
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
    
    /**
     * Declared non-null, so a session without an error still needs some string here before it is
     * created.
     */
    @DatabaseField(canBeNull = false)
    private String error;
    
    /**
     * Not eager, so ORMLite loads the matching rows when the collection is iterated. The setter
     * replaces the whole collection reference.
     */
    @ForeignCollectionField
    private Collection<SessionTimeValueTrackEntity> timeValueTracks;
    
    /**
     * Holds the SessionSampledTrackEntity rows whose session column matches this id. Their unique
     * combo of session and name keeps each name to one row per session.
     */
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

    /**
     * Takes a primitive, so the stored Double is never null after a call. setEndTime,
     * setFrameCount and setClosed work the same way.
     */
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
     * Returns the wrapper, which stays null until set or loaded; unboxing it into a boolean before
     * then throws NullPointerException.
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
