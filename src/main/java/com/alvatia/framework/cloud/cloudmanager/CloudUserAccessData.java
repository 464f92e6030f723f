/*
 * Holds a user's id, email and access token in final fields. Gson converts it to and from JSON
 * with the LOWER_CASE_WITH_UNDERSCORES policy, so the keys are user_id, user_email and
 * access_token. toJson and fromJson must keep the same policy, or fields written by one are not
 * found by the other.
 */
package com.alvatia.framework.cloud.cloudmanager;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;

public class CloudUserAccessData {
	
	public final String userId;
	public final String userEmail;
	public final String accessToken;
	
	public CloudUserAccessData(String userId, String userEmail, String accessToken) {
		this.userId = userId;
		this.userEmail = userEmail;
		this.accessToken = accessToken;
	}
	
	public static String toJson(CloudUserAccessData data) {
		return new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create().toJson(data);
	}
	
	public static CloudUserAccessData fromJson(String json) {
		return new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()
				.fromJson(json, CloudUserAccessData.class);
	}
}
