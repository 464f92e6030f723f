/*
 * Maps one session row through ORMLite: scalar columns describing the session plus two lazily
 * filled child collections, time-value tracks and sampled tracks, whose rows point back here
 * through their own foreign session field. The database assigns the id on insert, so getId returns
 * null until the entity has been created or read. Every scalar column is declared NOT NULL, while
 * the fields are boxed and the setters take primitives, so a field whose setter was never called
 * stays null and breaks its column constraint when the row is written.
 */
package com.alvatia.framework.db.model.v2;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Collection;

@DatabaseTable
public class SessionEntity {
  /**
   * Generated by the database and has no setter, so the value only appears once ORMLite creates or
   * reads the row.
   */
  @DatabaseField(generatedId = true, canBeNull = false)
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

  @DatabaseField(canBeNull = false)
  private String error;

  /**
   * Not a column of this table; ORMLite fills it with the child rows whose foreign key holds this
   * session's id.
   */
  @ForeignCollectionField
  private Collection<SessionTimeValueTrackEntity> timeValueTracks;

  @ForeignCollectionField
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
