/*
 * Join row linking TipEntity and TipAudienceEntity many-to-many; TipEntity.getAudiences returns
 * these rows, not the audiences themselves.
 */
package com.alvatia.framework.db.model.v2;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class TipAudienceToTipMappingEntity {
  @DatabaseField(generatedId = true)
  private Integer id;

  /**
   * Unique together with audience, so a given tip is mapped to a given audience at most once.
   */
  @DatabaseField(uniqueCombo = true, foreign = true, canBeNull = false)
  private TipEntity tip;

  @DatabaseField(uniqueCombo = true, foreign = true, canBeNull = false)
  private TipAudienceEntity audience;

  public TipEntity getTip() {
    return tip;
  }

  public void setTip(TipEntity tip) {
    this.tip = tip;
  }

  public TipAudienceEntity getAudience() {
    return audience;
  }

  public void setAudience(TipAudienceEntity audience) {
    this.audience = audience;
  }
}
