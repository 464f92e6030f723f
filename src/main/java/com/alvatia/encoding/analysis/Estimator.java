/*
 * Estimates a rate, meaning samples per unit of time, from timestamped cumulative sample counts
 * kept in a SampleBuffer. Until the buffer holds at least 100 points, the initial value is
 * returned unchanged.
 */
package com.alvatia.encoding.analysis;

class Estimator {

	private SampleBuffer samples;
	private double value;
	private double nextThreshold;

	public Estimator(double initialValue) {
		samples = new SampleBuffer();
		value = initialValue;
		nextThreshold = 100;
	}

	// Called with increasing timestamps
	public void add(double timestamp, int sampleCount) {
		// A timestamp below 10 is treated as a new run, so earlier points are dropped.
		if (timestamp < 10) {
			samples.clear();
			nextThreshold = 100;
		}

		samples.add(timestamp, sampleCount);

		// Recomputes first at timestamp 100, then at most once every 10 units. A clear restarts
		// nextThreshold at 100.
		if (timestamp >= nextThreshold) {
			nextThreshold = timestamp + 10;
			recompute();
		}
	}

	public double getValue() {
		return value;
	}

	private void recompute() {
		// Window sizes run from 10 to 500 points, and at least 100 points are needed. For example,
		// with 1000 points the window is 100. If the first 100 points average t=5 and 50 samples,
		// and the last 100 average t=95 and 950 samples, the value is (950-50)/(95-5)=10.
		int fiveMinutes = samples.size() / 10;
		if (fiveMinutes >= 10) {
			int windowSize = Math.min(fiveMinutes, 500);
			double startTime = samples.meanFirstTimestamps(windowSize);
			double endTime = samples.meanLastTimestamps(windowSize);
			double startSamples = samples.meanFirstSamples(windowSize);
			double endSamples = samples.meanLastSamples(windowSize);

			value = (endSamples - startSamples) / (endTime - startTime);
		}
	}
}
