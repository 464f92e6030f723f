/*
 * Maps one named track that belongs to a SessionEntity, stored in SessionSampledTrackEntity_v3
 * through ORMLite. The session reference and name together form one unique combination, so a
 * session holds at most one track of a given name, and a second create with the same pair fails.
 * Every other column is not null and must be set before create.
 */
package com.alvatia.framework.db.model.v3;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "SessionSampledTrackEntity_v3")
public class SessionSampledTrackEntity {
  @DatabaseField(generatedId = true, canBeNull = false)
  private Integer id;

  /**
   * Stored as the session's id column; when the track is read back, only the id of this object is
   * filled unless the session is refreshed.
   */
  @DatabaseField(canBeNull = false, foreign = true, uniqueCombo = true)
  private SessionEntity session;

  @DatabaseField(canBeNull = false, uniqueCombo = true)
  private String name;

  /**
   * The numeric setters below take primitives, so these columns can only be null before they are
   * set.
   */
  @DatabaseField(canBeNull = false)
  private Integer samplesPerFrame;

  @DatabaseField(canBeNull = false)
  private Double frameLength;

  @DatabaseField(canBeNull = false)
  private String dataType;

  /**
   * Only a string is stored here; nothing in this class reads or checks the path.
   */
  @DatabaseField(canBeNull = false)
  private String dataFilePath;

  @DatabaseField(canBeNull = false)
  private String deviceVersion;

  public Integer getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setDeviceVersion(String deviceVersion) {
    this.deviceVersion = deviceVersion;
  }

  public String getDeviceVersion() {
    return deviceVersion;
  }

  public Integer getSamplesPerFrame() {
    return samplesPerFrame;
  }

  public void setSamplesPerFrame(int samplesPerFrame) {
    this.samplesPerFrame = samplesPerFrame;
  }

  public Double getFrameLength() {
    return frameLength;
  }

  public void setFrameLength(double frameLength) {
    this.frameLength = frameLength;
  }

  public String getDataType() {
    return dataType;
  }

  public void setDataType(String dataType) {
    this.dataType = dataType;
  }

  public String getDataFilePath() {
    return dataFilePath;
  }

  public void setDataFilePath(String dataFilePath) {
    this.dataFilePath = dataFilePath;
  }

  public SessionEntity getSession() {
    return session;
  }

  public void setSession(SessionEntity session) {
    this.session = session;
  }
}
