/*
 * Stores one integer value at a given time for a SleepTimeValueDataEntity parent, as an ORMLite
 * row with a database-generated id.
 */
package com.alvatia.framework.db.model.v2;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class SleepTimeValueEntity {
  @DatabaseField(generatedId = true, canBeNull = false)
  private Integer id;

  /**
   * Unique together with timeValueData, so each parent holds at most one value per exact time; a
   * duplicate time for the same parent is rejected on insert.
   */
  @DatabaseField(uniqueCombo = true, canBeNull = false)
  private Double time;

  @DatabaseField(uniqueCombo = true, foreign = true, canBeNull = false)
  private SleepTimeValueDataEntity timeValueData;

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

  public SleepTimeValueDataEntity getTimeValueData() {
    return timeValueData;
  }

  public void setTimeValueData(SleepTimeValueDataEntity timeValueData) {
    this.timeValueData = timeValueData;
  }
}
