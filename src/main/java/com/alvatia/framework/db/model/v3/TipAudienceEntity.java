/*
 * Holds only a caller-chosen string key, in a table whose name ORMLite derives from the class
 * name; tips refer to it through TipAudienceToTipMappingEntity.
 */
package com.alvatia.framework.db.model.v3;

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
