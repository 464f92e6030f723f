/*
 * ORMLite row that is only a caller-supplied string key for an audience, linked to tips through
 * TipAudienceToTipMappingEntity.
 */
package com.alvatia.framework.db.model.v2;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class TipAudienceEntity {
  @DatabaseField(id = true, canBeNull = false)
  private String id;

  public TipAudienceEntity() {
  }

  public TipAudienceEntity(String id) {
    this.id = id;
  }

  public String getId() {
    return id;
  }
}
