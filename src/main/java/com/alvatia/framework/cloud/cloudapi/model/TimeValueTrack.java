/*
 * Immutable list of time-stamped numeric values plus a string naming their data type.
 */
package com.alvatia.framework.cloud.cloudapi.model;

import com.google.common.base.Preconditions;

import java.util.List;

public class TimeValueTrack {

	public final List<TimeValue> items;
	public final String valueDataType;

	public TimeValueTrack(List<TimeValue> items, String valueType) {
		// Rejects a null list at construction with a NullPointerException, so items is never null;
		// the list itself is not copied.
		this.items = Preconditions.checkNotNull(items);
		this.valueDataType = valueType;
	}

	public static class TimeValue {

		public final double time;
		/**
		 * Typed as Number, so one track can hold integer or floating-point values.
		 */
		public final Number value;

		public TimeValue(double time, Number value) {
			this.time = time;
			this.value = value;
		}
	}
}
