/*
 * One ORMLite row per audience, holding only a caller-supplied string key; tips are linked to it
 * through TipAudienceToTipMappingEntity rows.
 */
package com.alvatia.framework.db.model.v5;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class TipAudienceEntity {

    @DatabaseField(canBeNull = false, id = true)
    private String id;

    public TipAudienceEntity() {}

    public TipAudienceEntity(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
