/*
 * Stores one integer value at a given time for a SessionTimeValueTrackEntity, as an ORMLite row
 * with a database-generated id.
 */
package com.alvatia.framework.db.model.v2;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class SessionTimeValueEntity {
  @DatabaseField(generatedId = true, canBeNull = false)
  private Integer id;

  /**
   * Unique together with timeValueTrack, so a track holds at most one value per exact time; a
   * second value at the same Double time for the same track fails the constraint on insert.
   */
  @DatabaseField(uniqueCombo = true, canBeNull = false)
  private Double time;

  @DatabaseField(uniqueCombo = true, foreign = true, canBeNull = false)
  private SessionTimeValueTrackEntity timeValueTrack;

  @DatabaseField(canBeNull = false)
  private Integer value;

  public Integer getId() {
    return id;
  }

  public Double getTime() {
    return time;
  }

  public void setTime(double time) {
    this.time = time;
  }

  public Integer getValue() {
    return value;
  }

  public void setValue(int value) {
    this.value = value;
  }

  public SessionTimeValueTrackEntity getTimeValueTrack() {
    return timeValueTrack;
  }

  public void setTimeValueTrack(SessionTimeValueTrackEntity timeValueTrack) {
    this.timeValueTrack = timeValueTrack;
  }
}
