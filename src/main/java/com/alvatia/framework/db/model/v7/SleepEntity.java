/*
 * Maps one sleep record for ORMLite, keyed by a caller-supplied integer rather than a generated
 * id. It holds a time zone, start and end times, a separate session range start and end, and an
 * uploaded flag, all declared non-null. Three foreign collections are filled by ORMLite with the
 * tag, property and time-value rows that reference this sleep, and are loaded when iterated.
 */
package com.alvatia.framework.db.model.v7;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Collection;

@DatabaseTable
public class SleepEntity {

    /**
     * Primary key supplied by the caller, not generated, so a second row with the same value
     * collides with the first. Without a setter, it comes only from the constructor or from
     * ORMLite.
     */
    @DatabaseField(canBeNull = false, id = true)
    private Integer dateYMD;

    @DatabaseField(canBeNull = false)
    private String timeZone;

    @DatabaseField(canBeNull = false)
    private Double startTime;

    @DatabaseField(canBeNull = false)
    private Double endTime;

    /**
     * Stored apart from startTime and endTime and also non-null, so all four times must be set
     * before create.
     */
    @DatabaseField(canBeNull = false)
    private Double sessionRangeStartTime;

    @DatabaseField(canBeNull = false)
    private Double sessionRangeEndTime;

    /**
     * Boolean wrapper: getUploaded returns null until the flag is set or loaded.
     */
    @DatabaseField(canBeNull = false)
    private Boolean uploaded;

    @ForeignCollectionField
    private Collection<SleepTagEntity> tags;

    @ForeignCollectionField
    private Collection<SleepPropertyEntity> properties;

    @ForeignCollectionField
    private Collection<SleepTimeValueDataEntity> timeValueDatas;

    /**
     * Required by ORMLite, which builds instances reflectively before filling their fields.
     */
    public SleepEntity() {
    }

    /**
     * The only way application code sets the key, so new rows are created through this
     * constructor.
     */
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

    public Boolean getUploaded() {
        return uploaded;
    }

    public void setUploaded(boolean uploaded) {
        this.uploaded = uploaded;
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
