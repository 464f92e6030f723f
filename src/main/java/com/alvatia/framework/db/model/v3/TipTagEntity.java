/*
 * Maps one tag string of a TipEntity. The tag and tip columns form one unique combination, so a
 * tip cannot carry the same tag twice, and a duplicate create fails.
 */
package com.alvatia.framework.db.model.v3;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class TipTagEntity {
  @DatabaseField(generatedId = true)
  private Integer id;

  @DatabaseField(canBeNull = false, uniqueCombo = true)
  private String tag;

  /**
   * Stored as the referenced tip's string id.
   */
  @DatabaseField(canBeNull = false, foreign = true, uniqueCombo = true)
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
