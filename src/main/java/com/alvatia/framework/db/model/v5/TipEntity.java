/*
 * Represents one tip as an ORMLite row keyed by a caller-supplied string id, with a non-null icon
 * resource name. Its tags and audience links are rows of other tables, gathered on query into the
 * two foreign collections.
 */
package com.alvatia.framework.db.model.v5;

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

    @ForeignCollectionField
    private Collection<TipTagEntity> tags;

    /**
     * Holds mapping rows rather than audiences; the audience object in each mapping carries only
     * its id until it is refreshed through its DAO.
     */
    @ForeignCollectionField
    private Collection<TipAudienceToTipMappingEntity> audiences;

    public TipEntity() {}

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
