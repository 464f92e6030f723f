/*
 * Records which TipEntity is assigned to a dateYMD value, along with a not-null integer
 * selectionMethod. The dateYMD and tip columns form one unique combination, so one tip cannot be
 * recorded twice for the same date value, while different tips may share one.
 */
package com.alvatia.framework.db.model.v3;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class TipForDayEntity {
  @DatabaseField(generatedId = true)
  private Integer id;

  @DatabaseField(canBeNull = false, uniqueCombo = true)
  private Integer dateYMD;

  /**
   * Stored as the tip's string id.
   */
  @DatabaseField(canBeNull = false, foreign = true, uniqueCombo = true)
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
