/*
 * Answers session queries from the stored header first and falls back to the raw recordings only
 * for channels. getSeries asks the header and, when the header has no such channel, buildSeries
 * merges the matching track from every recording. The other getters read the header alone, copying
 * the name and flag sets into sorted TreeSets. Nothing is cached, so each fallback call scans all
 * recordings again.
 */
package com.alvatia.framework.measurement;

import com.alvatia.framework.codec.CalendarDate;
import com.alvatia.framework.data.Channel;
import com.alvatia.framework.data.Reading;
import com.alvatia.framework.data.Recording;
import com.alvatia.framework.data.Sample;
import com.alvatia.framework.data.Session;
import com.alvatia.framework.data.Track;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * A read view over a stored session header plus raw recordings; channels missing from the header
 * are rebuilt from the recordings.
 */
public class StoredSessionData {

	private Session header;
	private List<Recording> tracks;

	/**
	 * Keeps the given list itself rather than a copy, so recordings added to it later take part in
	 * the next buildSeries call.
	 */
	public StoredSessionData(Session header, List<Recording> tracks) {
		this.header = header;
		this.tracks = tracks;
	}

	public Channel getSeries(String key) {
		Channel channel = header.getChannel(key);
		if (channel != null)
			return channel;
		else
			return buildSeries(key);
	}

	/**
	 * Returns sorted copies, so changes made by callers do not reach the header.
	 */
	public Set<String> getSignalNames() {
		return new TreeSet<>(header.getEventNames());
	}

	public Reading getValue(String key) {
		return header.getEvent(key);
	}

	public CalendarDate getDate() {
		return header.getDate();
	}

	public String getTimeZone() {
		return header.getTimeZone();
	}

	public Set<String> getFlags() {
		return new TreeSet<>(header.getFlags());
	}

	private Set<String> collectTrackKeys() {
		TreeSet<String> keys = new TreeSet<>();

		for (Recording frame : tracks) {
			keys.addAll(frame.getTrackNames());
		}
		return keys;
	}

	/**
	 * Merges one track's samples across all recordings, returns null when no recording has the
	 * key, and throws when formats differ between recordings.
	 */
	private Channel buildSeries(String key) {
		String dataType = null;

		// collectTrackKeys gathers the union of track names over all recordings. A key found in
		// none of them makes getSeries return null instead of throwing.
		if (collectTrackKeys().contains(key)) {
			List<Sample> values = new ArrayList<>();
			for (Recording frame : tracks) {

				if (frame.getTrackNames().contains(key)) {
					Track track = frame.getTrack(key);
					// The first fragment fixes the format and each later fragment must match it.
					// For example, fragments with formats "a", "a", "b" throw on the third.
					if (dataType == null || dataType.equals(track.getFormat()))
						dataType = track.getFormat();
					else
						throw new IllegalStateException("inconsistent dataType values between different '" + key + "' track fragments");
					values.addAll(track.getSamples());
				}
			}

			if(dataType == null) {
				throw new IllegalStateException("failed to get time value data by key: " + key);
			}

			// Samples from all fragments are sorted ascending by their getValue result. For
			// example, fragments holding values 3, 1 and 2 give 1, 2, 3.
			Collections.sort(values, new Comparator<Sample>() {
				@Override
				public int compare(Sample lhs, Sample rhs) {
					return Double.compare(lhs.getValue(), rhs.getValue());
				}
			});

			return new Channel(values, dataType);

		}
		return null;
	}
}
