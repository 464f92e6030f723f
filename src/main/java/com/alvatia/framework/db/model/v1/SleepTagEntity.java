/*
 * ORMLite entity attaching one string tag to a sleep.
 */
package com.alvatia.framework.db.model.v1;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A flag of a sleep; each value is stored once per sleep.
 */
@DatabaseTable
public class SleepTagEntity {

    @DatabaseField(generatedId = true, canBeNull = false)
    private Integer id;

    /**
     * Unique together with sleep: the same value twice on one sleep fails in the database, while
     * other sleeps may reuse it.
     */
    @DatabaseField(canBeNull = false, uniqueCombo = true)
    private String value;

    @DatabaseField(canBeNull = false, foreign = true, uniqueCombo = true)
    private SleepEntity sleep;

    public Integer getId() {
        return id;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public SleepEntity getSleep() {
        return sleep;
    }

    public void setSleep(SleepEntity sleep) {
        this.sleep = sleep;
    }
}
