/*
 * Maps one sleep record per dateYMD value through ORMLite, with a time zone, start and end times,
 * and a session range start and end, all declared NOT NULL. The caller supplies the key instead of
 * the database generating it, so it must be given to the int constructor before the row is stored.
 * Tags, properties and time-value data sit in their own tables and show up here as foreign
 * collections that ORMLite fills on query.
 */
package com.alvatia.framework.db.model.v6;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Collection;

@DatabaseTable
public class SleepEntity {

    /**
     * Primary key with no setter. It is set by the int constructor, or by ORMLite's reflection
     * when a row is read, and creating a second row with the same value fails on the key.
     */
    @DatabaseField(canBeNull = false, id = true)
    private Integer dateYMD;

    @DatabaseField(canBeNull = false)
    private String timeZone;

    @DatabaseField(canBeNull = false)
    private Double startTime;

    @DatabaseField(canBeNull = false)
    private Double endTime;

    @DatabaseField(canBeNull = false)
    private Double sessionRangeStartTime;

    @DatabaseField(canBeNull = false)
    private Double sessionRangeEndTime;

    @ForeignCollectionField
    private Collection<SleepTagEntity> tags;

    @ForeignCollectionField
    private Collection<SleepPropertyEntity> properties;

    @ForeignCollectionField
    private Collection<SleepTimeValueDataEntity> timeValueDatas;

    /**
     * Required by ORMLite, which constructs the object first and then assigns its fields from a
     * result row.
     */
    public SleepEntity() {
    }

    public SleepEntity(int dateYMD) {
        this.dateYMD = dateYMD;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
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
