/*
 * Maps one sleep record per dateYMD, holding start and end times plus a separate session-range
 * start and end, all in NOT NULL columns. dateYMD is the caller-supplied primary key, so a record
 * with the same dateYMD refers to the same row rather than a new one. Tags, properties and
 * time-value data live in other tables, and ORMLite gathers them into the three foreign
 * collections when the record is read.
 */
package com.alvatia.framework.db.model.v1;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Collection;

@DatabaseTable
public class SleepEntity {

    @DatabaseField(canBeNull = false, id = true)
    private Integer dateYMD;

    @DatabaseField(canBeNull = false)
    private Double startTime;

    @DatabaseField(canBeNull = false)
    private Double endTime;

    @DatabaseField(canBeNull = false)
    private Double sessionRangeStartTime;

    @DatabaseField(canBeNull = false)
    private Double sessionRangeEndTime;

    /**
     * On an entity made with new, these collections stay null until ORMLite assigns them.
     */
    @ForeignCollectionField()
    private Collection<SleepTagEntity> tags;

    @ForeignCollectionField()
    private Collection<SleepPropertyEntity> properties;

    @ForeignCollectionField()
    private Collection<SleepTimeValueDataEntity> timeValueDatas;

    /**
     * ORMLite builds entities through this no-argument constructor when it reads rows, then fills
     * in the fields.
     */
    public SleepEntity() {
    }

    /**
     * This is the only way to set the key because there is no setter. The int is boxed into
     * dateYMD.
     */
    public SleepEntity(int dateYMD) {
        this.dateYMD = dateYMD;
    }

    public Integer getDateYMD() {
        return dateYMD;
    }

    public Double getStartTime() {
        return startTime;
    }

    public void setStartTime(double startTime) {
        this.startTime = startTime;
    }

    public Double getEndTime() {
        return endTime;
    }

    public void setEndTime(double endTime) {
        this.endTime = endTime;
    }

    public Double getSessionRangeStartTime() {
        return sessionRangeStartTime;
    }

    public void setSessionRangeStartTime(double sessionRangeStartTime) {
        this.sessionRangeStartTime = sessionRangeStartTime;
    }

    public Double getSessionRangeEndTime() {
        return sessionRangeEndTime;
    }

    public void setSessionRangeEndTime(double sessionRangeEndTime) {
        this.sessionRangeEndTime = sessionRangeEndTime;
    }

    public Collection<SleepTagEntity> getTags() {
        return tags;
    }

    public void setTags(Collection<SleepTagEntity> tags) {
        this.tags = tags;
    }

    public Collection<SleepPropertyEntity> getProperties() {
        return properties;
    }

    public void setProperties(Collection<SleepPropertyEntity> properties) {
        this.properties = properties;
    }

    public Collection<SleepTimeValueDataEntity> getTimeValueDatas() {
        return timeValueDatas;
    }

    public void setTimeValueDatas(Collection<SleepTimeValueDataEntity> timeValueDatas) {
        this.timeValueDatas = timeValueDatas;
    }
}
