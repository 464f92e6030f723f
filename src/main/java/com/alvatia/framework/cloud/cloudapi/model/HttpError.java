/*
 * Immutable pair of an error string and a description string.
 */
package com.alvatia.framework.cloud.cloudapi.model;

public class HttpError {

	public final String error;
	public final String description;

	public HttpError(String error, String description) {
		this.error = error;
		this.description = description;
	}
}
