/*
 * Stores one integer value at one time point within a SessionTimeValueTrackEntity, which is
 * referenced by its id.
 */
package com.alvatia.framework.db.model.v1;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class SessionTimeValueEntity {

    @DatabaseField(canBeNull = false, generatedId = true)
    private Integer id;

    /**
     * Track and time form one unique constraint. Two rows at time 1.5 in the same track collide,
     * but time 1.5 in two different tracks does not, and times compare as exact doubles.
     */
    @DatabaseField(canBeNull = false, foreign = true, uniqueCombo = true)
    private SessionTimeValueTrackEntity timeValueTrack;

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

    public SessionTimeValueTrackEntity getTimeValueTrack() {
        return timeValueTrack;
    }

    public void setTimeValueTrack(SessionTimeValueTrackEntity timeValueTrack) {
        this.timeValueTrack = timeValueTrack;
    }
}
