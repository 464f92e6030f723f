/*
 * Stores one integer value at one time within a SleepTimeValueDataEntity, referenced by that
 * entity's id, with a database-generated id of its own.
 */
package com.alvatia.framework.db.model.v1;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class SleepTimeValueEntity {

    @DatabaseField(canBeNull = false, generatedId = true)
    private Integer id;

    /**
     * The data entity and time form one unique constraint, so each time appears at most once per
     * data entity. Inserting a second value for the same pair fails.
     */
    @DatabaseField(canBeNull = false, foreign = true, uniqueCombo = true)
    private SleepTimeValueDataEntity timeValueData;

    @DatabaseField(canBeNull = false, uniqueCombo = true)
    private Double time;

    @DatabaseField(canBeNull = false)
    private Integer value;

    public Integer getId() {
        return id;
    }

    public Double getTime() {
        return time;
    }

    public void setTime(double time) {
        this.time = time;
    }

    public Integer getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public SleepTimeValueDataEntity getTimeValueData() {
        return timeValueData;
    }

    public void setTimeValueData(SleepTimeValueDataEntity timeValueData) {
        this.timeValueData = timeValueData;
    }
}
