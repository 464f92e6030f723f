/*
 * Joins tips to audiences many-to-many, one row per pair, with each side stored as the referenced
 * entity's id. TipEntity.audiences collects these rows for a tip.
 */
package com.alvatia.framework.db.model.v1;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class TipAudienceToTipMappingEntity {

    @DatabaseField(generatedId = true)
    private Integer id;

    /**
     * Together with audience this forms one unique constraint, so a tip and an audience are linked
     * at most once.
     */
    @DatabaseField(canBeNull = false, foreign = true, uniqueCombo = true)
    private TipEntity tip;

    @DatabaseField(canBeNull = false, foreign = true, uniqueCombo = true)
    private TipAudienceEntity audience;

    public TipEntity getTip() {
        return tip;
    }

    public void setTip(TipEntity tip) {
        this.tip = tip;
    }

    public TipAudienceEntity getAudience() {
        return audience;
    }

    public void setAudience(TipAudienceEntity audience) {
        this.audience = audience;
    }
}
