/*
 * Maps a tip keyed by a caller-supplied string id, with a non-null icon resource name. ORMLite
 * fills its two foreign collections from TipTagEntity rows and from TipAudienceToTipMappingEntity
 * rows whose tip field points at it. Audiences are therefore reached through the mapping rows, not
 * directly.
 */
package com.alvatia.framework.db.model.v7;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Collection;

@DatabaseTable
public class TipEntity {
    
    /**
     * No setter, so the key comes from the one-argument constructor or from ORMLite, which uses
     * the no-argument one.
     */
    @DatabaseField(canBeNull = false, id = true)
    private String id;
    
    @DatabaseField(canBeNull = false)
    private String iconResourceName;
    
    @ForeignCollectionField
    private Collection<TipTagEntity> tags;
    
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
