/*
 * Attaches one string tag to a TipEntity as its own row; TipEntity.getTags collects these by the
 * tip foreign key.
 */
package com.alvatia.framework.db.model.v2;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class TipTagEntity {
  @DatabaseField(generatedId = true)
  private Integer id;

  /**
   * Unique together with tip, so a tip carries each tag at most once.
   */
  @DatabaseField(uniqueCombo = true, canBeNull = false)
  private String tag;

  @DatabaseField(uniqueCombo = true, foreign = true, canBeNull = false)
  private TipEntity tip;

  public String getTag() {
    return tag;
  }

  public void setTag(String tag) {
    this.tag = tag;
  }

  public TipEntity getTip() {
    return tip;
  }

  public void setTip(TipEntity tip) {
    this.tip = tip;
  }
}
