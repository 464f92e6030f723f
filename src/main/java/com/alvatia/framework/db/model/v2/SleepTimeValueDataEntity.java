/*
 * ORMLite entity naming a series of a sleep whose values are SleepTimeValueEntity rows, reached
 * through the foreign collection.
 */
package com.alvatia.framework.db.model.v2;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Collection;

/**
 * A named series of a sleep whose values are rows of SleepTimeValueEntity.
 */
@DatabaseTable
public class SleepTimeValueDataEntity {

  @DatabaseField(generatedId = true, canBeNull = false)
  private Integer id;

  /**
   * Unique together with name, so one sleep can't hold two series of the same name.
   */
  @DatabaseField(canBeNull = false, foreign = true, uniqueCombo = true)
  private SleepEntity sleep;

  @DatabaseField(canBeNull = false, uniqueCombo = true)
  private String name;

  /**
   * Lazy by default: set when read through a DAO, each iteration queries; null on a new object.
   */
  @ForeignCollectionField
  private Collection<SleepTimeValueEntity> timeValues;

  public Integer getId() {
    return id;
  }

  public SleepEntity getSleep() {
    return sleep;
  }

  public void setSleep(SleepEntity sleep) {
    this.sleep = sleep;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public Collection<SleepTimeValueEntity> getTimeValues() {
    return timeValues;
  }
}
