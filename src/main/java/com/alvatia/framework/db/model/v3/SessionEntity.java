/*
 * Maps one row of the SessionEntity_v3 table through ORMLite, with a getter and setter for each
 * column and two child collections that ORMLite fills from track rows whose foreign field refers
 * to this session. Every column except the generated id is declared not null, so each one must be
 * set before the row is created, or the insert fails.
 */
package com.alvatia.framework.db.model.v3;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Collection;

@DatabaseTable(tableName = "SessionEntity_v3")
public class SessionEntity {
  /**
   * The database assigns this key on create and ORMLite writes it back into the field, so it is
   * null on a new object until then.
   */
  @DatabaseField(generatedId = true, canBeNull = false)
  private Long id;

  @DatabaseField(canBeNull = false)
  private String appVersion;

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
   * Filled when the session is read through a DAO, from SessionTimeValueTrackEntity rows that
   * refer to this session's id; it is null on an object built with new.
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

  public Double getStartTime() {
    return startTime;
  }

  /**
   * Takes a primitive, so this setter can never store null, but the getter still returns null
   * until a value is set or loaded.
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
   * Returns the wrapper, so unboxing it on an object that was never set or loaded throws a
   * NullPointerException.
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
