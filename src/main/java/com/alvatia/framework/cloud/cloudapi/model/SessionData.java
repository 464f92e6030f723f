/*
 * Holds one recorded session: its time range, time zone, frame length, hardware and software
 * strings, an error code and two maps of named tracks. Every field is final except errorCode,
 * which can be changed after construction. The maps are stored as given, so changes the caller
 * makes to them later show through.
 */
package com.alvatia.framework.cloud.cloudapi.model;

import java.util.Map;

public class SessionData {

	public final double startTimestamp;
	public final double endTimestamp;
	public final String timezone;
	public final double frameLength;
	public final String hardware;
	public final String software;
	public int errorCode;
	public final Map<String, TimeValueTrack> timeValueTracks;
	public final Map<String, SampledTrack> sampledTracks;

	public SessionData(
			double startTimestamp,
			double endTimestamp,
			String timezone,
			double frameLength,
			String hardware,
			String software,
			int errorCode,
			Map<String, TimeValueTrack> timeValueTracks,
			Map<String, SampledTrack> sampledTracks) {

		this.startTimestamp = startTimestamp;
		this.endTimestamp = endTimestamp;
		this.timezone = timezone;
		this.frameLength = frameLength;
		this.hardware = hardware;
		this.software = software;
		this.errorCode = errorCode;
		this.timeValueTracks = timeValueTracks;
		this.sampledTracks = sampledTracks;
	}

	/**
	 * Describes one sampled track by a data URL, a data-type string and the number of samples per
	 * frame, rather than holding the samples inline.
	 */
	public static class SampledTrack {

		public final String dataUrl;
		public final String dataType;
		public final int samplesPerFrame;

		public SampledTrack(String dataUrl, String dataType, int samplesPerFrame) {
			this.dataUrl = dataUrl;
			this.dataType = dataType;
			this.samplesPerFrame = samplesPerFrame;
		}
	}
}
