/*
 * Maps one sampled data track of a session for ORMLite: its name, data type, device version,
 * samples per frame, frame length and the path of the file holding the data. The session field and
 * name together form a unique combination, so one session cannot hold two tracks with the same
 * name.
 */
package com.alvatia.framework.db.model.v7;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class SessionSampledTrackEntity {
    
    @DatabaseField(generatedId = true, canBeNull = false)
    private Integer id;
    
    /**
     * Foreign, so only the parent's id is stored. After a query this object holds just that id
     * unless it is refreshed.
     */
    @DatabaseField(canBeNull = false, foreign = true, uniqueCombo = true)
    private SessionEntity session;
    
    @DatabaseField(canBeNull = false, uniqueCombo = true)
    private String name;
    
    @DatabaseField(canBeNull = false)
    private String dataType;
    
    @DatabaseField(canBeNull = false)
    private String deviceVersion;
    
    /**
     * Set through a primitive int, so it is never null once set. frameLength works the same way
     * through a primitive double.
     */
    @DatabaseField(canBeNull = false)
    private Integer samplesPerFrame;
    
    @DatabaseField(canBeNull = false)
    private Double frameLength;
    
    @DatabaseField(canBeNull = false)
    private String dataFilePath;

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDeviceVersion(String deviceVersion) {
        this.deviceVersion = deviceVersion;
    }
    
    public String getDeviceVersion() {
        return deviceVersion;
    }

    public Integer getSamplesPerFrame() {
        return samplesPerFrame;
    }

    public void setSamplesPerFrame(int samplesPerFrame) {
        this.samplesPerFrame = samplesPerFrame;
    }

    public Double getFrameLength() {
        return frameLength;
    }

    public void setFrameLength(double frameLength) {
        this.frameLength = frameLength;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getDataFilePath() {
        return dataFilePath;
    }

    public void setDataFilePath(String dataFilePath) {
        this.dataFilePath = dataFilePath;
    }

    public SessionEntity getSession() {
        return session;
    }

    public void setSession(SessionEntity session) {
        this.session = session;
    }
}
