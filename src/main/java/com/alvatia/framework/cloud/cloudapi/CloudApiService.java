/*
 * Describes the HTTP endpoints under /api/v1 as Retrofit methods returning Observables, from which
 * Retrofit builds the proxy that CloudApiClient uses. Each method takes the Authorization header
 * first; user-scoped paths carry a user id and anonymous ones a uuid. JSON bodies and responses go
 * through the client's converter, while session uploads pass a prebuilt multipart body. Only
 * postUser, getUserData, putUserData and authorize send the ALVATIA_APP_VERSION header.
 */
package com.alvatia.framework.cloud.cloudapi;

import com.alvatia.framework.cloud.cloudapi.model.CloudAccessToken;
import com.alvatia.framework.cloud.cloudapi.model.Feedback;
import com.alvatia.framework.cloud.cloudapi.model.PasswordResetData;
import com.alvatia.framework.cloud.cloudapi.model.PasswordResetResponse;
import com.alvatia.framework.cloud.cloudapi.model.SleepData;
import com.alvatia.framework.cloud.cloudapi.model.UserCredentials;
import com.alvatia.framework.cloud.cloudapi.model.UserData;
import com.alvatia.framework.cloud.cloudapi.model.UserIdentity;

import java.util.List;

import retrofit.http.Body;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.mime.MultipartTypedOutput;
import rx.Observable;

public interface CloudApiService {

    /**
     * Registers a user from the given credentials and returns its identity; CloudApiClient signs
     * this call with the application value.
     */
    @POST("/api/v1/user")
    Observable<UserIdentity> postUser(@Header("Authorization") String authorization,
                                 @Header("ALVATIA_APP_VERSION") String userAgent,
                                 @Body UserCredentials body);

    @GET("/api/v1/user/{user_id}")
    Observable<UserData> getUserData(@Header("Authorization") String authorization,
                                @Header("ALVATIA_APP_VERSION") String userAgent,
                                @Path("user_id") String userId);

    @PUT("/api/v1/user/{user_id}")
    Observable<Void> putUserData(@Header("Authorization") String authorization,
                            @Header("ALVATIA_APP_VERSION") String userAgent,
                            @Path("user_id") String userId,
                            @Body UserData body);

    /**
     * updated_after goes out as a query parameter, passed as the caller's string without parsing.
     */
    @GET("/api/v1/user/{user_id}/sleep")
    Observable<List<SleepData>> getSleeps(@Header("Authorization") String authorization,
                                     @Path("user_id") String userId,
                                     @Query("updated_after") String updatedAfter);

    @PUT("/api/v1/user/{user_id}/sleep")
    Observable<Void> putSleep(@Header("Authorization") String authorization,
                         @Path("user_id") String userId,
                         @Body SleepData body);

    @PUT("/api/v1/anonymous/{uuid}/sleep")
    Observable<Void> putSleepAnonymously(@Header("Authorization") String authorization,
                                    @Path("uuid") String uuid,
                                    @Body SleepData body);

    /**
     * Retrofit sends a TypedOutput body such as this multipart as given, not through the
     * converter; the client builds it from a json_data part and one part per signal track.
     */
    @PUT("/api/v1/user/{user_id}/session")
    Observable<Void> putSession(@Header("Authorization") String authorization,
                           @Path("user_id") String userId,
                           @Body MultipartTypedOutput body);

    @PUT("/api/v1/anonymous/{uuid}/session")
    Observable<Void> putSessionAnonymously(@Header("Authorization") String authorization,
                                      @Path("uuid") String uuid,
                                      @Body MultipartTypedOutput body);

    /**
     * Form-encoded: grant_type, username and password go as form fields, and the client passes
     * "password" as the grant type.
     */
    @FormUrlEncoded
    @POST("/api/v1/auth/authorize")
    Observable<CloudAccessToken> authorize(@Header("Authorization") String authorization,
                                      @Header("ALVATIA_APP_VERSION") String userAgent,
                                      @Field("grant_type") String grantType,
                                      @Field("username") String username,
                                      @Field("password") String password);

    /**
     * The start and end bounds are doubles, which Retrofit turns into query text.
     */
    @GET("/api/v1/user/{user_id}/session")
    Observable<Void> getSessions(@Header("Authorization") String authorization,
                            @Path("user_id") String userId,
                            @Query("start_timestamp") double startTimestamp,
                            @Query("end_timestamp") double endTimestamp);

    @POST("/api/v1/user/{user_id}/feedback")
    Observable<Void> postFeedback(@Header("Authorization") String authorization,
                             @Path("user_id") String userId,
                             @Body Feedback body);

    @POST("/api/v1/anonymous/{uuid}/feedback")
    Observable<Void> postFeedbackAnonymously(@Header("Authorization") String authorization,
                                        @Path("uuid") String uuid,
                                        @Body Feedback body);

    /**
     * Takes only the Authorization header and the body, with no user id in the path.
     */
    @POST("/api/v1/user/password_reset")
    Observable<PasswordResetResponse> postPasswordReset(@Header("Authorization") String authorization,
                                                   @Body PasswordResetData body);
}
