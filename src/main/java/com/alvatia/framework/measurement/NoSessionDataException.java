/*
 * Carries only a message, which it hands to DataException, so callers can tell an empty session
 * apart from other data failures.
 */
package com.alvatia.framework.measurement;

import com.alvatia.framework.data.DataException;

/**
 * DataException subtype thrown when a session yields an empty range or no recordings.
 */
public class NoSessionDataException extends DataException {

	public NoSessionDataException(String message) {
		super(message);
	}

}
