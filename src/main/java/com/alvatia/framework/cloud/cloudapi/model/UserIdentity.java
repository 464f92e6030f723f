/*
 * Immutable pair of a numeric user id and an email address.
 */
package com.alvatia.framework.cloud.cloudapi.model;

public class UserIdentity {

	public final int id;
	public final String email;

	public UserIdentity(int id, String email) {
		this.id = id;
		this.email = email;
	}
}
