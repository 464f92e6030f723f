/*
 * The processor builds the estimator for this track's id; add feeds it cumulative sample counts
 * against timestamps, getValue reads its estimate, and encode compares the reference's estimate,
 * passed as scale, with this track's own. Either estimate still equal to the start time counts as
 * not yet estimated.
 */
package com.alvatia.encoding.analysis;

import com.alvatia.encoding.ItemDescriptor;

/**
 * One track of a TrackProcessor. It counts the track's samples for its estimator and, for a track
 * other than the reference, resamples the data so that it keeps pace with the reference track.
 */
class TrackEntry {

	private final Estimator estimator;
	private final double initialValue;
	private final int elementSize;
	private int sampleCount = 0;
	/** Reference rate over this track's rate when both were first estimated; 0 until then. */
	private double baseRatio = 0;
	/**
	 * Fractional output samples carried between calls.
	 */
	private double phase = 0;

	TrackEntry(TrackProcessor processor, ItemDescriptor descriptor, double startTime) {
		estimator = processor.createEstimator(startTime, descriptor.getId());
		initialValue = startTime;
		elementSize = descriptor.getElementSize();
	}

	int decode(byte[] data) {
		// Trailing bytes short of a whole element are not counted.
		return data.length / elementSize;
	}

	/**
	 * The estimator gets the running total, so empty data adds no point.
	 */
	void add(double timestamp, int count) {
		if (count > 0) {
			sampleCount += count;
			estimator.add(timestamp, sampleCount);
		}
	}

	double getValue() {
		return estimator.getValue();
	}

	/**
	 * Stretches the data by the drift of the reference rate against this track's rate since both
	 * were first estimated, repeating or dropping whole samples. Until then it passes unchanged.
	 */
	byte[] encode(byte[] data, double scale) {
		double rate = estimator.getValue();
		if (scale == initialValue || rate == initialValue) {
			return data;
		}
		if (baseRatio == 0) {
			baseRatio = scale / rate;
		}
		double factor = scale / rate / baseRatio;
		int count = data.length / elementSize;
		// Example: baseRatio 1.0 and scale/rate 1.01 give factor 1.01; 100 samples with phase 0.5
		// make 101.5, so 101 samples go out and 0.5 carries over.
		phase += count * factor;
		int outCount = (int) phase;
		phase -= outCount;
		byte[] out = new byte[outCount * elementSize];
		for (int i = 0; i < outCount; i++) {
			// Each output sample takes input i / factor, clamped to the last input.
			int source = Math.min(count - 1, (int) (i / factor));
			System.arraycopy(data, source * elementSize, out, i * elementSize, elementSize);
		}
		return out;
	}
}
