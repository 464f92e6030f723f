/*
 * Describes one sampled track of a session as an ORMLite row: a name, a device version, samples
 * per frame, a frame length, a data type and a file path string. The samples themselves are not a
 * column here. Each row points to its SessionEntity through a foreign key, which is how the
 * session's sampledTracks collection finds it.
 */
package com.alvatia.framework.db.model.v5;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class SessionSampledTrackEntity {

    @DatabaseField(canBeNull = false, generatedId = true)
    private Integer id;

    /**
     * Stored as the session's id. Together with name it forms a unique pair, so the table rejects
     * a second track with the same name in one session.
     */
    @DatabaseField(canBeNull = false, foreign = true, uniqueCombo = true)
    private SessionEntity session;

    @DatabaseField(canBeNull = false, uniqueCombo = true)
    private String name;

    @DatabaseField(canBeNull = false)
    private String deviceVersion;

    @DatabaseField(canBeNull = false)
    private Integer samplesPerFrame;

    @DatabaseField(canBeNull = false)
    private Double frameLength;

    @DatabaseField(canBeNull = false)
    private String dataType;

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

    public void setDeviceVersion(String deviceVer) {
        deviceVersion = deviceVer;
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

    /**
     * On a row read from the database, this object carries only its id until it is refreshed
     * through its own DAO.
     */
    public SessionEntity getSession() {
        return session;
    }

    public void setSession(SessionEntity session) {
        this.session = session;
    }

}
