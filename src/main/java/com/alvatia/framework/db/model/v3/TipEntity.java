/*
 * Maps a tip keyed by a caller-chosen string id, with a not-null icon resource name. ORMLite fills
 * two child collections on read: tags from TipTagEntity rows, and audience links from
 * TipAudienceToTipMappingEntity rows whose tip field holds this id. No tableName is given, so the
 * table is named from the class name.
 */
package com.alvatia.framework.db.model.v3;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Collection;

@DatabaseTable
public class TipEntity {
  /**
   * There is no setter, so the id must be passed to the string constructor before create.
   */
  @DatabaseField(id = true, canBeNull = false)
  private String id;

  @DatabaseField(canBeNull = false)
  private String iconResourceName;

  @ForeignCollectionField
  private Collection<TipTagEntity> tags;

  @ForeignCollectionField
  private Collection<TipAudienceToTipMappingEntity> audiences;

  /**
   * ORMLite uses this constructor when reading rows, then sets the id from the row.
   */
  public TipEntity() {
  }

  public TipEntity(String id) {
    this.id = id;
  }

  public String getId() {
    return id;
  }

  public String getIconResourceName() {
    return iconResourceName;
  }

  public void setIconResourceName(String iconResourceName) {
    this.iconResourceName = iconResourceName;
  }

  public Collection<TipTagEntity> getTags() {
    return tags;
  }

  public void setTags(Collection<TipTagEntity> tags) {
    this.tags = tags;
  }

  public Collection<TipAudienceToTipMappingEntity> getAudiences() {
    return audiences;
  }

  public void setAudiences(Collection<TipAudienceToTipMappingEntity> audiences) {
    this.audiences = audiences;
  }
}
