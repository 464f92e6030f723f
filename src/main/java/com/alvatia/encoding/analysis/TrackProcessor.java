/*
 * Keeps one TrackEntry per item descriptor, keyed by id. Each call decodes a track's sample count
 * and feeds it to that entry with a timestamp. The reference track's estimate becomes the scale
 * that is applied when encoding every other track. Before the first reference call, the scale is
 * 1.0.
 */
package com.alvatia.encoding.analysis;

import com.alvatia.encoding.EncodingException;
import com.alvatia.encoding.ItemDescriptor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TrackProcessor {

	private Map<String, TrackEntry> processors;
	private String referenceTrack;
	private double scale;

	public TrackProcessor(List<ItemDescriptor> itemDescriptors, String referenceTrack, double startTime) {
		processors = new HashMap<String, TrackEntry>();
		for (ItemDescriptor itemDescriptor : itemDescriptors) {
			// If two descriptors share an id, the later one replaces the earlier.
			processors.put(itemDescriptor.getId(), new TrackEntry(this, itemDescriptor, startTime));
		}

		if (referenceTrack == null) {
			throw new IllegalArgumentException("Reference track name is null");
		}
		if (processors.get(referenceTrack) == null) {
			throw new IllegalArgumentException("Reference track is not included in given track descriptors");
		}

		this.referenceTrack = referenceTrack;
		scale = 1.0;
	}

	public byte[] process(String trackId, byte[] track, double timestamp) throws EncodingException {
		// An unknown trackId gives null here, and the decode call then fails with a
		// NullPointerException.
		TrackEntry tp = processors.get(trackId);
		int count = tp.decode(track);
		tp.add(timestamp, count);
		if (trackId.equals(referenceTrack)) {
			// The reference track's bytes are returned unchanged, and only the scale is updated.
			scale = tp.getValue();
		}
		else {
			track = tp.encode(track, scale);
		}
		return track;
	}

	Estimator createEstimator(double startTime, String trackId) {
		return new Estimator(startTime);
	}
}
