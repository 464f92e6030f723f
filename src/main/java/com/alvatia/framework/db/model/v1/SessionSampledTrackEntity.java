/*
 * Maps one named sample track of a session: its sample layout (bytes per sample, samples per
 * frame, frame length, sample type) and a data file path with a flag. Each row points to its
 * SessionEntity through a foreign column holding the session id. That link is what fills the
 * session's sampledTracks collection.
 */
package com.alvatia.framework.db.model.v1;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class SessionSampledTrackEntity {

    @DatabaseField(canBeNull = false, generatedId = true)
    private Integer id;

    /**
     * Only the session id is stored. Together with name it forms one unique constraint, so a
     * session can hold each track name once, while the same name may repeat across sessions.
     */
    @DatabaseField(canBeNull = false, foreign = true, uniqueCombo = true)
    private SessionEntity session;

    @DatabaseField(canBeNull = false, uniqueCombo = true)
    private String name;

    @DatabaseField(canBeNull = false)
    private Integer bytesPerSample;

    @DatabaseField(canBeNull = false)
    private Integer samplesPerFrame;

    @DatabaseField(canBeNull = false)
    private Double frameLength;

    @DatabaseField(canBeNull = false)
    private String sampleType;

    @DatabaseField(canBeNull = false)
    private String dataFilePath;

    /**
     * This is a NOT NULL flag kept next to dataFilePath. Its getter returns null on a new entity
     * until the setter is called, and creating the row while it is unset fails on the NOT NULL
     * column.
     */
    @DatabaseField(canBeNull = false)
    private Boolean externalDataFileLocation;

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getBytesPerSample() {
        return bytesPerSample;
    }

    public void setBytesPerSample(int bytesPerSample) {
        this.bytesPerSample = bytesPerSample;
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

    public String getSampleType() {
        return sampleType;
    }

    public void setSampleType(String sampleType) {
        this.sampleType = sampleType;
    }

    public String getDataFilePath() {
        return dataFilePath;
    }

    public void setDataFilePath(String dataFilePath) {
        this.dataFilePath = dataFilePath;
    }

    public Boolean isExternalDataFileLocation() {
        return externalDataFileLocation;
    }

    public void setExternalDataFileLocation(boolean externalDataFileLocation) {
        this.externalDataFileLocation = externalDataFileLocation;
    }

    public SessionEntity getSession() {
        return session;
    }

    public void setSession(SessionEntity session) {
        this.session = session;
    }
}
