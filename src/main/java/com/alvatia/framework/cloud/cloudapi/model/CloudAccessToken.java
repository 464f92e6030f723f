/*
 * Immutable holder for an access-token reply: the user, the token string, its type and a nullable
 * expiry value.
 */
package com.alvatia.framework.cloud.cloudapi.model;

public class CloudAccessToken {

	public final String user;
	public final String accessToken;
	public final String tokenType;
	public final Long expiresIn;

	public CloudAccessToken(String user, String accessToken, String tokenType, Long expiresIn) {
		this.user = user;
		this.accessToken = accessToken;
		this.tokenType = tokenType;
		this.expiresIn = expiresIn;
	}
}
