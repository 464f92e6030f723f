/*
 * Maps one audience whose caller-chosen string id is its whole row. The no-argument constructor
 * serves ORMLite when it reads rows.
 */
package com.alvatia.framework.db.model.v1;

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
