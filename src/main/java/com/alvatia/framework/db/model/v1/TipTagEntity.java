/*
 * Attaches one string tag to a tip, one row per tag. These rows fill TipEntity.tags.
 */
package com.alvatia.framework.db.model.v1;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class TipTagEntity {

    @DatabaseField(generatedId = true)
    private Integer id;

    /**
     * Tip and tag form one unique constraint, so a tip cannot carry the same tag twice.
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
