/*
 * Maps one session row through ORMLite, with a getter and setter for each column and two child
 * collections filled from track rows whose foreign field refers to this session. Every column
 * except the generated id is not null, so each must be set before create, or the insert fails.
 */
package com.alvatia.framework.db.model.v4;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Collection;

/**
 * The table name is the same as the one used by the SessionEntity class in package v3, so both
 * classes read and write the same rows, and these fields must match that table's columns.
 */
@DatabaseTable(tableName = "SessionEntity_v3")
public class SessionEntity {

	/**
	 * The database assigns this key on create and ORMLite writes it back, so it stays null on a
	 * new object until then.
	 */
	@DatabaseField(canBeNull = false, generatedId = true)
	private Long id;

	@DatabaseField(canBeNull = false)
	private String appVersion;

	@DatabaseField(canBeNull = false)
	private Double startTime;

	@DatabaseField(canBeNull = false)
	private Double endTime;

	@DatabaseField(canBeNull = false)
	private Long frameCount;

	@DatabaseField(canBeNull = false)
	private Boolean closed;

	@DatabaseField(canBeNull = false)
	private String error;

	/**
	 * Filled when read through a DAO from SessionTimeValueTrackEntity rows that refer to this id;
	 * it is null on an object built with new.
	 */
	@ForeignCollectionField
	private Collection<SessionTimeValueTrackEntity> timeValueTracks;

	@ForeignCollectionField
	private Collection<SessionSampledTrackEntity> sampledTracks;

	public Long getId() {
		return id;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public Double getStartTime() {
		return startTime;
	}

	/**
	 * The setter takes a primitive, so it cannot store null, but the getter returns null until a
	 * value is set or loaded.
	 */
	public void setStartTime(double startTime) {
		this.startTime = startTime;
	}

	public Double getEndTime() {
		return endTime;
	}

	public void setEndTime(double endTime) {
		this.endTime = endTime;
	}

	public Long getFrameCount() {
		return frameCount;
	}

	public void setFrameCount(long frameCount) {
		this.frameCount = frameCount;
	}

	/**
	 * Returns the wrapper, so unboxing it on an unset object throws a NullPointerException.
	 */
	public Boolean isClosed() {
		return closed;
	}

	public void setClosed(boolean closed) {
		this.closed = closed;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

	public Collection<SessionTimeValueTrackEntity> getTimeValueTracks() {
		return timeValueTracks;
	}

	public void setTimeValueTracks(Collection<SessionTimeValueTrackEntity> timeValueTracks) {
		this.timeValueTracks = timeValueTracks;
	}

	public Collection<SessionSampledTrackEntity> getSampledTracks() {
		return sampledTracks;
	}

	public void setSampledTracks(Collection<SessionSampledTrackEntity> sampledTracks) {
		this.sampledTracks = sampledTracks;
	}

}
