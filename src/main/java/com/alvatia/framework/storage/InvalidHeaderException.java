package com.alvatia.framework.storage;

import java.io.IOException;

/**
 * Thrown when a header line is missing, too long, or does not match.
 */
class InvalidHeaderException extends IOException {

	public InvalidHeaderException(String reason) {
		super(reason);
	}

}
