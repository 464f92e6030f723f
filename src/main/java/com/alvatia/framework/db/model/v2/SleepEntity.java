/*
 * Holds the ORMLite row for one sleep keyed by dateYMD, with start and end times, a session range
 * start and end, and three lazily filled child collections of tags, properties and time-value data
 * whose rows reference this entity. Unlike the session tables, the key is supplied by the caller
 * rather than generated, so at most one row exists per dateYMD.
 */
package com.alvatia.framework.db.model.v2;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Collection;

@DatabaseTable
public class SleepEntity {
  /**
   * Caller-assigned primary key with no setter, so it is set only through the int constructor; the
   * no-argument constructor lets ORMLite instantiate rows before filling fields from the database.
   */
  @DatabaseField(id = true, canBeNull = false)
  private Integer dateYMD;

  @DatabaseField(canBeNull = false)
  private Double startTime;

  @DatabaseField(canBeNull = false)
  private Double endTime;

  /**
   * Stored as columns separate from startTime and endTime; all four are NOT NULL and must be set
   * before the row is created.
   */
  @DatabaseField(canBeNull = false)
  private Double sessionRangeStartTime;

  @DatabaseField(canBeNull = false)
  private Double sessionRangeEndTime;

  @ForeignCollectionField
  private Collection<SleepTagEntity> tags;

  @ForeignCollectionField
  private Collection<SleepPropertyEntity> properties;

  @ForeignCollectionField
  private Collection<SleepTimeValueDataEntity> timeValueDatas;

  public SleepEntity() {
  }

  public SleepEntity(int dateYMD) {
    this.dateYMD = dateYMD;
  }

  public Integer getDateYMD() {
    return dateYMD;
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

  public Double getSessionRangeStartTime() {
    return sessionRangeStartTime;
  }

  public void setSessionRangeStartTime(double sessionRangeStartTime) {
    this.sessionRangeStartTime = sessionRangeStartTime;
  }

  public Double getSessionRangeEndTime() {
    return sessionRangeEndTime;
  }

  public void setSessionRangeEndTime(double sessionRangeEndTime) {
    this.sessionRangeEndTime = sessionRangeEndTime;
  }

  public Collection<SleepTagEntity> getTags() {
    return tags;
  }

  public void setTags(Collection<SleepTagEntity> tags) {
    this.tags = tags;
  }

  public Collection<SleepPropertyEntity> getProperties() {
    return properties;
  }

  public void setProperties(Collection<SleepPropertyEntity> properties) {
    this.properties = properties;
  }

  public Collection<SleepTimeValueDataEntity> getTimeValueDatas() {
    return timeValueDatas;
  }

  public void setTimeValueDatas(Collection<SleepTimeValueDataEntity> timeValueDatas) {
    this.timeValueDatas = timeValueDatas;
  }
}
