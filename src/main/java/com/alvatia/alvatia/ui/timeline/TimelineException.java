/*
 * Checked exception with a message, thrown by axis and layer calls; Timeline catches and logs it.
 */
package com.alvatia.alvatia.ui.timeline;

public class TimelineException extends Exception {

	public TimelineException(String message) {
		super(message);
	}
}
