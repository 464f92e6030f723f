/*
 * Describes one sampled data track of a session as an ORMLite row: bytes per sample, samples per
 * frame, a frame length, a sample type string and the path of its data file. The session field
 * stores only the parent's id, and SessionEntity.getSampledTracks gathers rows by it. All columns
 * are NOT NULL, so each setter, setSession included, must be called before the row is created.
 */
package com.alvatia.framework.db.model.v2;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class SessionSampledTrackEntity {
  @DatabaseField(generatedId = true, canBeNull = false)
  private Integer id;

  /**
   * Forms a unique pair with session, so one session cannot hold two sampled tracks with the same
   * name, while different sessions may reuse a name.
   */
  @DatabaseField(uniqueCombo = true, canBeNull = false)
  private String name;

  /**
   * Persisted as the parent session's id; on read only that id is filled in unless the referenced
   * entity is refreshed.
   */
  @DatabaseField(uniqueCombo = true, foreign = true, canBeNull = false)
  private SessionEntity session;

  @DatabaseField(canBeNull = false)
  private Integer bytesPerSample;

  @DatabaseField(canBeNull = false)
  private Integer samplesPerFrame;

  @DatabaseField(canBeNull = false)
  private Double frameLength;

  @DatabaseField(canBeNull = false)
  private String sampleType;

  @DatabaseField(canBeNull = false)
  private String dataFilePath;

  @DatabaseField(canBeNull = false)
  private Boolean externalDataFileLocation;

  public Integer getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public Integer getBytesPerSample() {
    return bytesPerSample;
  }

  public void setBytesPerSample(int bytesPerSample) {
    this.bytesPerSample = bytesPerSample;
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

  public String getSampleType() {
    return sampleType;
  }

  public void setSampleType(String sampleType) {
    this.sampleType = sampleType;
  }

  public String getDataFilePath() {
    return dataFilePath;
  }

  public void setDataFilePath(String dataFilePath) {
    this.dataFilePath = dataFilePath;
  }

  public Boolean isExternalDataFileLocation() {
    return externalDataFileLocation;
  }

  public void setExternalDataFileLocation(boolean externalDataFileLocation) {
    this.externalDataFileLocation = externalDataFileLocation;
  }

  public SessionEntity getSession() {
    return session;
  }

  public void setSession(SessionEntity session) {
    this.session = session;
  }
}
