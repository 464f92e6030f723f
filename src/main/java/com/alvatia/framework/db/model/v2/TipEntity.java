/*
 * Represents a tip keyed by a caller-supplied string id with a required icon resource name, plus
 * two lazily filled child collections: tag rows and audience mapping rows, both of which reference
 * this tip by its id.
 */
package com.alvatia.framework.db.model.v2;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Collection;

@DatabaseTable
public class TipEntity {
  @DatabaseField(id = true, canBeNull = false)
  private String id;

  @DatabaseField(canBeNull = false)
  private String iconResourceName;

  @ForeignCollectionField
  private Collection<TipTagEntity> tags;

  /**
   * Holds join rows, not TipAudienceEntity objects; each row's getAudience reaches the audience,
   * whose fields may hold only the id until refreshed.
   */
  @ForeignCollectionField
  private Collection<TipAudienceToTipMappingEntity> audiences;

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
