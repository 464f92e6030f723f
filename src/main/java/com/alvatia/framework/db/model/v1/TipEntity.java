/*
 * Maps one tip keyed by a caller-chosen string id, with a NOT NULL icon resource name. Its tags
 * and audience links live in TipTagEntity and TipAudienceToTipMappingEntity rows whose tip column
 * holds this id. ORMLite gathers those rows into the two collections when the tip is read.
 */
package com.alvatia.framework.db.model.v1;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Collection;

@DatabaseTable
public class TipEntity {

    @DatabaseField(canBeNull = false, id = true)
    private String id;

    @DatabaseField(canBeNull = false)
    private String iconResourceName;

    @ForeignCollectionField()
    private Collection<TipTagEntity> tags;

    @ForeignCollectionField()
    private Collection<TipAudienceToTipMappingEntity> audiences;

    public TipEntity() {
    }

    /**
     * There is no id setter, so this constructor is the only way to give a new tip its key.
     */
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
