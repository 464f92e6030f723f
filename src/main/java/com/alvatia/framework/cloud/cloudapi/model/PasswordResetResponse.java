/*
 * Immutable reply body that holds only an email address.
 */
package com.alvatia.framework.cloud.cloudapi.model;

public class PasswordResetResponse {

	public final String email;

	public PasswordResetResponse(String email) {
		this.email = email;
	}
}
