/*
 * Records which tip was picked for a given dateYMD, along with an integer selectionMethod, stored
 * by ORMLite with a generated id.
 */
package com.alvatia.framework.db.model.v2;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class TipForDayEntity {
  @DatabaseField(generatedId = true)
  private Integer id;

  @DatabaseField(canBeNull = false, uniqueCombo = true)
  private Integer dateYMD;

  /**
   * Unique only in combination with dateYMD, so the same tip cannot be recorded twice for one
   * dateYMD, yet several different tips per dateYMD are allowed.
   */
  @DatabaseField(canBeNull = false, uniqueCombo = true, foreign = true)
  private TipEntity tip;

  @DatabaseField(canBeNull = false)
  private Integer selectionMethod;

  public Integer getDateYMD() {
    return dateYMD;
  }

  public void setDateYMD(int dateYMD) {
    this.dateYMD = dateYMD;
  }

  public TipEntity getTip() {
    return tip;
  }

  public void setTip(TipEntity tip) {
    this.tip = tip;
  }

  public Integer getSelectionMethod() {
    return selectionMethod;
  }

  public void setSelectionMethod(int selectionMethod) {
    this.selectionMethod = selectionMethod;
  }
}
