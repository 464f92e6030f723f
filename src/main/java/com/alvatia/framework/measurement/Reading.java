package com.alvatia.framework.measurement;

/** Holds a float reading value. */
public class Reading {
	/**
	 * There is no setter, so the value stays fixed after construction.
	 */
	private float value;

	/**
	 * Initializes the reading with the given value.
	 *
	 * @param value the reading's value.
	 * @param timestamp not stored.
	 */
	public Reading(float value, double timestamp) {
		this.value = value;
	}

	/**
	 * Returns the reading's value.
	 *
	 * @return the reading's value.
	 */
	public float getValue() {
		return value;

	}
}
