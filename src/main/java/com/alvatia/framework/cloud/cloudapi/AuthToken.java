/*
 * Builds Authorization header values: either a fixed application value, which CloudApiClient
 * passes through unshift before sending, or "UserToken " followed by a user's access token.
 */
package com.alvatia.framework.cloud.cloudapi;

public class AuthToken {

    public final String token;

    private AuthToken(String token) {
        this.token = token;
    }

    public static AuthToken appToken() {
        return new AuthToken("Bqqmjdbujpo!cfeeju;y6R7x79LxxU[4cE9sBQP538k");
    }

    public static AuthToken userToken(String accessToken) {
        return new AuthToken("UserToken " + accessToken);
    }
}
