/*
 * Both fields are public, final and set only in the constructor; neither is checked for null or
 * empty.
 */
package com.alvatia.framework.cloud.cloudapi.model;

/**
 * The e-mail and password of a new account, the body of a user creation.
 */
public class UserCredentials {

	public final String username;
	public final String password;

	public UserCredentials(String username, String password) {
		this.username = username;
		this.password = password;
	}
}
