/*
 * Maps one named track that belongs to a SessionEntity, through ORMLite. The session reference and
 * name together form one unique combination, so one session holds at most one track of a given
 * name, and a duplicate create fails. Every other column is not null and must be set before
 * create.
 */
package com.alvatia.framework.db.model.v4;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Shares the SessionSampledTrackEntity_v3 table name with the class of the same name in package
 * v3, so both reach the same rows.
 */
@DatabaseTable(tableName = "SessionSampledTrackEntity_v3")
public class SessionSampledTrackEntity {

	@DatabaseField(canBeNull = false, generatedId = true)
	private Integer id;

	/**
	 * Stored as the session's id; on read, only that id is filled unless the session is refreshed.
	 */
	@DatabaseField(canBeNull = false, foreign = true, uniqueCombo = true)
	private SessionEntity session;

	@DatabaseField(canBeNull = false, uniqueCombo = true)
	private String name;

	@DatabaseField(canBeNull = false)
	private Integer samplesPerFrame;

	@DatabaseField(canBeNull = false)
	private Double frameLength;

	@DatabaseField(canBeNull = false)
	private String dataType;

	@DatabaseField(canBeNull = false)
	private String dataFilePath;

	@DatabaseField(canBeNull = false)
	private String deviceVersion;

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

	/**
	 * Takes a primitive, so this column can only be null before it is set or loaded.
	 */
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
