/*
 * Holds data points in arrival order and averages the timestamps or sample counts of the first or
 * last n of them.
 */
package com.alvatia.encoding.analysis;

import java.util.ArrayList;
import java.util.List;

class SampleBuffer {

	private List<DataPoint> points;

	public SampleBuffer() {
		points = new ArrayList<DataPoint>();
	}

	public int size() {
		return points.size();
	}

	public void clear() {
		points.clear();
	}

	public void add(double timestamp, int sampleCount) {
		// Each new point's timestamp must be after the last one and its count must be above the
		// last one. A repeat of the last timestamp is dropped without any check.
		if (!points.isEmpty()) {
			DataPoint lastDataPoint = points.get(points.size() - 1);
			// A point is dropped even when its count differs from the last one.
			if (timestamp == lastDataPoint.timestamp) {
				// A repeated data point is ignored
				return;
			}
			if (timestamp < lastDataPoint.timestamp) {
				throw new IllegalArgumentException("Timestamps must be strictly increasing. Last data point timestamp: " + lastDataPoint.timestamp
						+ ".  Data point to add timestamp: " + timestamp);
			}
			// Equal counts are rejected too, so every stored point has a larger count than the one
			// before it.
			if (sampleCount <= lastDataPoint.sampleCount) {
				throw new IllegalArgumentException("Sample counts must be strictly increasing. Last data point received samples number:"
						+ lastDataPoint.sampleCount + ". Data point to add sample number:" + sampleCount);
			}
		}
		points.add(new DataPoint(timestamp, sampleCount));
	}

	public double meanFirstTimestamps(int n) {
		if (points.size() < n) {
			throw new IllegalStateException("There are too few datapoints");
		}
		double[] timestamps = new double[n];
		for (int i = 0; i < n; i++) {
			timestamps[i] = points.get(i).timestamp;
		}
		return mean(timestamps);
	}

	public double meanLastTimestamps(int n) {
		if (points.size() < n) {
			throw new IllegalStateException("There are too few datapoints");
		}
		double[] timestamps = new double[n];
		// Points to the last n entries. For example, with size 10 and n 3, indices 7, 8 and 9 are
		// used.
		int offset = points.size() - n;
		for (int i = 0; i < n; i++) {
			timestamps[i] = points.get(i + offset).timestamp;
		}
		return mean(timestamps);
	}

	public double meanFirstSamples(int n) {
		if (points.size() < n) {
			throw new IllegalStateException("There are too few datapoints");
		}
		double[] samples = new double[n];
		for (int i = 0; i < n; i++) {
			samples[i] = points.get(i).sampleCount;
		}
		return mean(samples);
	}

	public double meanLastSamples(int n) {
		if (points.size() < n) {
			throw new IllegalStateException("There are too few datapoints");
		}
		double[] samples = new double[n];
		int offset = points.size() - n;
		for (int i = 0; i < n; i++) {
			samples[i] = points.get(i + offset).sampleCount;
		}
		return mean(samples);
	}

	private static double mean(double[] values) {
		double sum = 0;
		for (int i = 0; i < values.length; i++) {
			sum += values[i];
		}
		// With an empty array (n 0) this is 0/0 and returns NaN.
		return sum / values.length;
	}

	private class DataPoint {
		final double timestamp;
		final int sampleCount;

		DataPoint(double timestamp, int sampleCount) {
			this.timestamp = timestamp;
			this.sampleCount = sampleCount;
		}
	}

}
