/*
 * Immutable request body that holds only an email address.
 */
package com.alvatia.framework.cloud.cloudapi.model;

public class PasswordResetData {

	public final String email;

	public PasswordResetData(String email) {
		this.email = email;
	}
}
