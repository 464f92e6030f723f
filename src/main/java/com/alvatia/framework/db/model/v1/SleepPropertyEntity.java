/*
 * ORMLite entity for one named numeric value of a sleep, unique per sleep and name.
 */
package com.alvatia.framework.db.model.v1;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A named value of a sleep: the bits of a double, stored as a long.
 */
@DatabaseTable
public class SleepPropertyEntity {

    @DatabaseField(generatedId = true, canBeNull = false)
    private Integer id;

    @DatabaseField(canBeNull = false, foreign = true, uniqueCombo = true)
    private SleepEntity sleep;

    @DatabaseField(canBeNull = false, uniqueCombo = true)
    private String name;

    /**
     * Raw double bits: write Double.doubleToLongBits(x), read Double.longBitsToDouble; 1.0 is
     * stored as 4607182418800017408.
     */
    @DatabaseField(canBeNull = false)
    private Long value;

    public Integer getId() {
        return id;
    }

    public SleepEntity getSleep() {
        return sleep;
    }

    public void setSleep(SleepEntity sleep) {
        this.sleep = sleep;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getValue() {
        return value;
    }

    /**
     * Primitive argument, so null can't be set here; unset, the field stays null and canBeNull
     * rejects the insert.
     */
    public void setValue(long value) {
        this.value = value;
    }
}
