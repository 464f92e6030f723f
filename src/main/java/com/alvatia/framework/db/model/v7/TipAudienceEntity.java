/*
 * Maps an audience row keyed by a caller-supplied string id; TipAudienceToTipMappingEntity rows
 * point at it to link audiences with tips.
 */
package com.alvatia.framework.db.model.v7;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class TipAudienceEntity {
    
    @DatabaseField(canBeNull = false, id = true)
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
