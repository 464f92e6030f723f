package com.alvatia.framework.measurement;

import com.alvatia.framework.data.Sample;

import junit.framework.Assert;

/**
 * Sample holding a rating value.
 */
public class Rating extends Sample {

	/** Initializes a rating sample with the given timestamp and a rating in the range [0...4]. */
	public Rating(double timestamp, int rating) {
		super(timestamp, checkRange(rating));
	}

	private static int checkRange(int rating) {
		// Runs while the constructor arguments are evaluated, before the superclass constructor;
		// values outside 0 to 4 throw AssertionFailedError.
		Assert.assertTrue(rating >= 0 && rating <= 4);
		return rating;
	}
}
