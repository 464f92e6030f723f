/*
 * Records that a tip was shown on a given dateYMD, storing the tip as its id.
 */
package com.alvatia.framework.db.model.v1;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class TipShownOnDateEntity {

    @DatabaseField(generatedId = true)
    private Integer id;

    /**
     * Tip and dateYMD form one unique constraint, so each tip is recorded at most once per
     * dateYMD.
     */
    @DatabaseField(canBeNull = false, foreign = true, uniqueCombo = true)
    private TipEntity tip;

    @DatabaseField(canBeNull = false, uniqueCombo = true)
    private Integer dateYMD;

    public Integer getDateYMD() {
        return dateYMD;
    }

    public void setDateYMD(int dateYMD) {
        this.dateYMD = dateYMD;
    }

    public TipEntity getTip() {
        return tip;
    }

    public void setTip(TipEntity tip) {
        this.tip = tip;
    }
}
