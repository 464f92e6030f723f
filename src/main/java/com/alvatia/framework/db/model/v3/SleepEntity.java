package com.alvatia.framework.db.model.v3;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Collection;

/**
 * Maps one row of SleepEntity_v3 through ORMLite. The row is keyed by dateYMD instead of a
 * generated id, so there is at most one row per dateYMD value. It holds start and end times, a
 * session range start and end, and three child collections that ORMLite fills from tag, property
 * and time-value rows whose foreign field refers to this row.
 */
@DatabaseTable(tableName = "SleepEntity_v3")
public class SleepEntity {
  /**
   * The caller supplies this key, which can only be set through the int constructor because there
   * is no setter; creating a second row with the same value fails.
   */
  @DatabaseField(canBeNull = false, id = true)
  private Integer dateYMD;

  @DatabaseField(canBeNull = false)
  private Double startTime;

  @DatabaseField(canBeNull = false)
  private Double endTime;

  /**
   * The time setters take primitives, so these four not-null columns can only be null on an object
   * that has not been set or loaded.
   */
  @DatabaseField(canBeNull = false)
  private Double sessionRangeStartTime;

  @DatabaseField(canBeNull = false)
  private Double sessionRangeEndTime;

  /**
   * Filled on read from SleepTagEntity rows whose sleep field holds this row's dateYMD; it is null
   * on an object built with new.
   */
  @ForeignCollectionField
  private Collection<SleepTagEntity> tags;

  @ForeignCollectionField
  private Collection<SleepPropertyEntity> properties;

  @ForeignCollectionField
  private Collection<SleepTimeValueDataEntity> timeValueDatas;

  /**
   * ORMLite needs this constructor to build objects from result rows, and it then sets dateYMD
   * from the row.
   */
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
