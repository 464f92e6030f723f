/*
 * Attaches one string tag to a TipEntity; ORMLite collects these rows into that tip's tags
 * collection.
 */
package com.alvatia.framework.db.model.v6;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class TipTagEntity {

    @DatabaseField(generatedId = true)
    private Integer id;

    /**
     * Paired with tag under a unique constraint, so a tip cannot hold the same tag twice.
     */
    @DatabaseField(canBeNull = false, foreign = true, uniqueCombo = true)
    private TipEntity tip;

    @DatabaseField(canBeNull = false, uniqueCombo = true)
    private String tag;

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public TipEntity getTip() {
        return tip;
    }

    public void setTip(TipEntity tip) {
        this.tip = tip;
    }
}
