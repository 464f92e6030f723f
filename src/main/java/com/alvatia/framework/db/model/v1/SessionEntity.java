/*
 * Maps one recording session to a table through ORMLite annotations: hardware and software
 * strings, start and end times, a frame count, a closed flag and an error string, each in a NOT
 * NULL column. The database assigns the id on create. The two foreign collections are filled by
 * ORMLite from child rows that point back at this id, such as SessionSampledTrackEntity through
 * its session field. Setters take primitives and box them, so a getter returns null only while its
 * field has never been set.
 */
package com.alvatia.framework.db.model.v1;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Collection;

@DatabaseTable
public class SessionEntity {

    /**
     * The database generates this on create and writes it back into the object. There is no
     * setter, so a new entity has a null id until it is saved.
     */
    @DatabaseField(canBeNull = false, generatedId = true)
    private Long id;

    @DatabaseField(canBeNull = false)
    private String hardwareVersion;

    @DatabaseField(canBeNull = false)
    private String softwareVersion;

    @DatabaseField(canBeNull = false)
    private Double startTime;

    @DatabaseField(canBeNull = false)
    private Double endTime;

    @DatabaseField(canBeNull = false)
    private Long frameCount;

    @DatabaseField(canBeNull = false)
    private Boolean closed;

    /**
     * This column is NOT NULL, so even a session with no error needs some non-null string here
     * before it is created.
     */
    @DatabaseField(canBeNull = false)
    private String error;

    @ForeignCollectionField()
    private Collection<SessionTimeValueTrackEntity> timeValueTracks;

    @ForeignCollectionField()
    private Collection<SessionSampledTrackEntity> sampledTracks;

    public Long getId() {
        return id;
    }

    public String getHardwareVersion() {
        return hardwareVersion;
    }

    public void setHardwareVersion(String hardwareVersion) {
        this.hardwareVersion = hardwareVersion;
    }

    public String getSoftwareVersion() {
        return softwareVersion;
    }

    public void setSoftwareVersion(String softwareVersion) {
        this.softwareVersion = softwareVersion;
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
