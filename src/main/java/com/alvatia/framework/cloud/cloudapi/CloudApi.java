/*
 * Declares the cloud operations, each returning a CloudTask that does the work when executed:
 * registration, login, user data, password reset, session and sleep uploads, sleep listing and
 * feedback. Feedback, session uploads and sleep uploads each come as a pair: one for a signed-in
 * user that takes an access token and user id, and an Anonymously variant without them.
 */
package com.alvatia.framework.cloud.cloudapi;

import com.alvatia.framework.cloud.CloudTask;
import com.alvatia.framework.cloud.cloudapi.model.CloudAccessToken;
import com.alvatia.framework.cloud.cloudapi.model.Feedback;
import com.alvatia.framework.cloud.cloudapi.model.PasswordResetData;
import com.alvatia.framework.cloud.cloudapi.model.PasswordResetResponse;
import com.alvatia.framework.cloud.cloudapi.model.SessionData;
import com.alvatia.framework.cloud.cloudapi.model.SleepData;
import com.alvatia.framework.cloud.cloudapi.model.UserCredentials;
import com.alvatia.framework.cloud.cloudapi.model.UserData;
import com.alvatia.framework.cloud.cloudapi.model.UserIdentity;
import com.alvatia.framework.data.SignalSet;

import java.util.List;

public interface CloudApi {

    CloudTask<UserIdentity> postUser(UserCredentials userCredentials);
    /**
     * Gives the access token that the token-taking methods expect.
     */
    CloudTask<CloudAccessToken> authorize(String username, String password);

    CloudTask<Void> postFeedback(String accessToken, String userId, Feedback feedback);
    CloudTask<Void> postFeedbackAnonymously(Feedback feedback);

    CloudTask<UserData> getUserData(String accessToken, String userId);
    CloudTask<Void> putUserData(String accessToken, String userId, UserData userData);

    CloudTask<PasswordResetResponse> postPasswordReset(PasswordResetData passwordResetData);

    /**
     * The signal set is sent with the session data in the same request.
     */
    CloudTask<Void> putSession(String accessToken, String userId, SessionData sessionData, SignalSet signalSet);
    CloudTask<Void> putSessionAnonymously(SessionData sessionData, SignalSet signalSet);

    CloudTask<Void> putSleep(String accessToken, String userId, SleepData sleepData);
    CloudTask<Void> putSleepAnonymously(SleepData sleepData);

    CloudTask<List<SleepData>> getSleeps(String accessToken, String userId, String updatedAfter);
}
