/*
 * Records which tip was chosen for a given dateYMD value and by which selection method, stored as
 * an integer. The dateYMD and tip form a unique combination, so one tip is stored at most once per
 * value. The combination alone still allows several different tips on the same value.
 */
package com.alvatia.framework.db.model.v7;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class TipForDayEntity {
    
    @DatabaseField(generatedId = true)
    private Integer id;

    @DatabaseField(canBeNull = false, uniqueCombo = true)
    private Integer dateYMD;

    @DatabaseField(canBeNull = false, foreign = true, uniqueCombo = true)
    private TipEntity tip;
    
    /**
     * Set through a primitive int, so it is never null once set.
     */
    @DatabaseField(canBeNull = false)
    private Integer selectionMethod;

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

    public Integer getSelectionMethod() {
        return selectionMethod;
    }

    public void setSelectionMethod(int selectionMethod) {
        this.selectionMethod = selectionMethod;
    }
}
