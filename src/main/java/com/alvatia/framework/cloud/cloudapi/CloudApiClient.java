/*
 * Implements CloudApi over Retrofit. The constructor builds a Gson with snake_case keys and custom
 * adapters, wraps it in a ValidatingConverter and creates the CloudApiService proxy. Each
 * operation calls the proxy with an application or user Authorization value and wraps the returned
 * Observable in a CloudTask through toTaskWithProgress(). That method turns errors into
 * CloudApiException codes through mapRetrofitError() and drives progress. Session uploads build a
 * multipart body whose track parts report progress themselves, and anonymous calls use the uuid
 * given to the constructor.
 */
package com.alvatia.framework.cloud.cloudapi;

import android.content.Context;

import com.alvatia.encoding.ItemDescriptor;
import com.alvatia.framework.cloud.CloudTask;
import com.alvatia.framework.cloud.cloudapi.model.CloudAccessToken;
import com.alvatia.framework.cloud.cloudapi.model.Feedback;
import com.alvatia.framework.cloud.cloudapi.model.HttpError;
import com.alvatia.framework.cloud.cloudapi.model.PasswordResetData;
import com.alvatia.framework.cloud.cloudapi.model.PasswordResetResponse;
import com.alvatia.framework.cloud.cloudapi.model.SessionData;
import com.alvatia.framework.cloud.cloudapi.model.SleepData;
import com.alvatia.framework.cloud.cloudapi.model.TimeValueTrack;
import com.alvatia.framework.cloud.cloudapi.model.UserCredentials;
import com.alvatia.framework.cloud.cloudapi.model.UserData;
import com.alvatia.framework.cloud.cloudapi.model.UserIdentity;
import com.alvatia.framework.cloud.cloudapi.model.validator.SleepDataListValidator;
import com.alvatia.framework.cloud.cloudapi.model.validator.UserDataValidator;
import com.alvatia.framework.codec.AppInfo;
import com.alvatia.framework.codec.CalendarDate;
import com.alvatia.framework.data.DataSource;
import com.alvatia.framework.data.SignalSet;
import com.google.common.base.Preconditions;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Request;
import retrofit.client.UrlConnectionClient;
import retrofit.mime.MultipartTypedOutput;
import retrofit.mime.TypedInput;
import rx.Observable;
import rx.functions.Func0;
import rx.functions.Func1;
import rx.subjects.BehaviorSubject;

public class CloudApiClient implements CloudApi {

    /**
     * Retrofit proxy for CloudApiService, built once in the constructor and used by every
     * operation.
     */
    private CloudApiService service;
    /**
     * Non-null device id, used as the path id for every anonymous call.
     */
    private String uuid;
    /**
     * Read only by userAgent(), for the version name and code.
     */
    private Context context;
    /**
     * Shared by the response converter and by sendSession(), which serializes the session's JSON
     * part with it.
     */
    private Gson gson;

    // Reverses a shift of every byte by one.
    private String unshift(String input) {
        // getBytes() and new String() both use the default charset, and each byte is lowered by
        // one; for example, 'b' becomes 'a'.
        byte[] inputBytes = input.getBytes();
        for (int i = 0; i < inputBytes.length; i++) {
            inputBytes[i] -= 1;
        }
        return new String(inputBytes);
    }

    public CloudApiClient(String uuid, Context context) {
        // A null uuid fails here with NullPointerException, so anonymous calls can rely on it
        // being set.
        this.uuid = Preconditions.checkNotNull(uuid);
        this.context = context;
        // The naming policy maps Java fields to JSON keys, e.g. sessionData to "session_data".
        // Dates are written as ISO 8601 with six fraction digits, e.g.
        // "2015-03-04T12:34:56.123000+0000" (milliseconds, then three zeros). In reading, the
        // pattern's milliseconds take every fraction digit and its zeros then fail to match, so
        // Gson reads each date with its ISO 8601 reader, which takes any fraction.
        gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'000'Z")
                .registerTypeAdapter(TimeValueTrack.TimeValue.class, new TypeAdapters.TimeValueAdapter())
                .registerTypeAdapter(CalendarDate.class, new TypeAdapters.ValueStringAdapter())
                .create();

        // Each parsed response whose type matches one of these validators' model types is checked
        // before it reaches the caller.
        ValidatingConverter converter = new ValidatingConverter(gson);
        converter.addValidator(new UserDataValidator());
        converter.addValidator(new SleepDataListValidator());

        // The endpoint can be replaced through the alvatia.cloud.endpoint system property, which
        // is read once when the client is built; request logging is turned off.
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(System.getProperty("alvatia.cloud.endpoint", "https://cloudapi.example"))
                .setConverter(converter)
                .setClient(new UrlConnectionClient() {
                    @Override
                    protected HttpURLConnection openConnection(Request request) throws IOException {
                        HttpURLConnection connection = super.openConnection(request);
                        // 300000 ms is five minutes, applied to both connecting and reading on
                        // every connection the client opens.
                        connection.setConnectTimeout(300000);
                        connection.setReadTimeout(300000);
                        return connection;
                    }
                })
                .setLogLevel(RestAdapter.LogLevel.NONE)
                .build();
        service = restAdapter.create(CloudApiService.class);
    }

    @Override
    public CloudTask<CloudAccessToken> authorize(String username, String password) {
        // Login uses the application Authorization value, since no user token exists yet.
        return toTask(service.authorize(appAuthorization(), userAgent(), "password", username, password));
    }

    @Override
    public CloudTask<UserIdentity> postUser(UserCredentials userCredentials) {
        return toTask(service.postUser(appAuthorization(), userAgent(), userCredentials));
    }

    @Override
    public CloudTask<UserData> getUserData(String accessToken, String userId) {
        return toTask(service.getUserData(userAuthorization(accessToken), userAgent(), userId));
    }

    @Override
    public CloudTask<Void> putUserData(String accessToken, String userId, UserData userData) {
        return toTask(service.putUserData(userAuthorization(accessToken), userAgent(), userId, userData));
    }

    @Override
    public CloudTask<PasswordResetResponse> postPasswordReset(PasswordResetData passwordResetData) {
        // Sends no version header, because the service method takes none.
        return toTask(service.postPasswordReset(appAuthorization(), passwordResetData));
    }

    @Override
    public CloudTask<Void> putSession(String accessToken, String userId, SessionData sessionData, SignalSet signalSet) {
        // Requires a non-null, non-empty token, because sendSession() treats a null token as the
        // anonymous case; a null or empty token throws IllegalArgumentException.
        Preconditions.checkArgument(accessToken != null && !accessToken.isEmpty());
        return sendSession(accessToken, userId, sessionData, signalSet);
    }

    @Override
    public CloudTask<Void> putSessionAnonymously(SessionData sessionData, SignalSet signalSet) {
        // A null token with uuid as the user id sends sendSession() down the anonymous branch.
        return sendSession(null, uuid, sessionData, signalSet);
    }

    private CloudTask<Void> sendSession(String accessToken, String userId, SessionData sessionData, SignalSet signalSet) {
        // Starts at 0 and is advanced only by the onProgress callbacks of the track parts below.
        BehaviorSubject<Float> progressSubject = BehaviorSubject.create(0f);

        MultipartTypedOutput multipartTypedOutput = new MultipartTypedOutput();
        // The session metadata becomes the json_data part, serialized with the shared gson so that
        // field names and dates match other requests.
        String sessionDataJson = gson.toJson(sessionData);
        multipartTypedOutput.addPart("json_data", new JsonTypedString(sessionDataJson));

        // With zero tracks no part reports progress, so the progress stream stays at 0.
        final int count = signalSet.getCount();
        for (int i = 0; i < count; i++) {
            ItemDescriptor descriptor = signalSet.getKey(i);
            // Part names carry the descriptor id; for example, id 3 gives "sampled_track_data_3".
            String trackName = "sampled_track_data_" + descriptor.getId();
            DataSource dataSource = signalSet.getValue(i);
            final int index = i;
            multipartTypedOutput.addPart(trackName, new ProgressZlibTypedOutput(dataSource, descriptor) {
                @Override
                public void onProgress(float itemProgress) {
                    // Each track contributes an equal share of the total progress
                    float dx = 1f / count;
                    // Example with 4 tracks: dx is 0.25, so track 2 at half done gives 2*0.25 +
                    // 0.5*0.25 = 0.625, and track 3 fully done gives 1.0.
                    float totalProgress = index * dx + itemProgress * dx;
                    progressSubject.onNext(totalProgress);
                    // The subject completes only when the computed total equals 1f exactly, which
                    // needs the last track to report 1.
                    if (totalProgress == 1f) {
                        progressSubject.onCompleted();
                    }
                }
            });
        }
        Observable<Void> observable;
        if (accessToken == null) {
            // Anonymous uploads go only to the device's own uuid path.
            Preconditions.checkArgument(userId.equals(uuid));
            observable = service.putSessionAnonymously(appAuthorization(), uuid, multipartTypedOutput);
        } else {
            observable = service.putSession(userAuthorization(accessToken), userId, multipartTypedOutput);
        }
        // Passing the track-driven progress stops toTaskWithProgress() from creating its own
        // subject, so completing the request does not set progress to 1.
        return toTaskWithProgress(observable, progressSubject.asObservable());
    }

    @Override
    public CloudTask<Void> putSleep(String accessToken, String userId, SleepData sleepData) {
        return toTask(service.putSleep(userAuthorization(accessToken), userId, sleepData));
    }

    @Override
    public CloudTask<Void> putSleepAnonymously(SleepData sleepData) {
        return toTask(service.putSleepAnonymously(appAuthorization(), uuid, sleepData));
    }

    @Override
    public CloudTask<List<SleepData>> getSleeps(String accessToken, String userId, String updatedAfter) {
        return toTask(service.getSleeps(userAuthorization(accessToken), userId, updatedAfter));
    }

    @Override
    public CloudTask<Void> postFeedback(String accessToken, String userId, Feedback feedback) {
        return toTask(service.postFeedback(userAuthorization(accessToken), userId, feedback));
    }

    @Override
    public CloudTask<Void> postFeedbackAnonymously(Feedback feedback) {
        return toTask(service.postFeedbackAnonymously(appAuthorization(), uuid, feedback));
    }

    private <T> CloudTask<T> toTask(final Observable<T> observable) {
        // Without a progress source, progress stays at 0 until the request completes and then
        // jumps to 1.
        return toTaskWithProgress(observable, null);
    }

    private <T> CloudTask<T> toTaskWithProgress(final Observable<T> observable, final Observable<Float> progressObservable) {
        // Exactly one progress source is active: a local subject when none is given, otherwise the
        // caller's stream.
        final BehaviorSubject<Float> progressSubject = progressObservable == null ?
                BehaviorSubject.create(0f) : null;
        final Observable<Float> simpleProgressObservable = progressObservable == null ?
                progressSubject.asObservable() : progressObservable;
        return new CloudTask<T>() {
            @Override
            public Observable<T> execute() {
                // Results pass through unchanged. Errors become a CloudApiException and also fail
                // the local progress stream, and completion sets that stream to 1 and completes
                // it.
                return observable.flatMap(new Func1<T, Observable<T>>() {
                    @Override
                    public Observable<T> call(T result) {
                        return Observable.just(result);
                    }
                }, new Func1<Throwable, Observable<T>>() {
                    @Override
                    public Observable<T> call(Throwable throwable) {
                        CloudApiException cloudApiException = toCloudException(throwable);
                        if (progressSubject != null) {
                            progressSubject.onError(cloudApiException);
                        }
                        return Observable.error(cloudApiException);
                    }
                }, new Func0<Observable<T>>() {
                    @Override
                    public Observable<T> call() {
                        if (progressSubject != null) {
                            progressSubject.onNext(1f);
                            progressSubject.onCompleted();
                        }
                        return Observable.empty();
                    }
                });
            }

            @Override
            public Observable<Float> getProgress() {
                // sample() emits at most the latest value every 40 ms, so ten updates within one
                // window reach the subscriber as one.
                return simpleProgressObservable.sample(40, TimeUnit.MILLISECONDS);
            }
        };
    }

    /**
     * Any failure while mapping a RetrofitError, such as an unreadable body or one without an
     * error field, falls back to code 200 with the original throwable as cause.
     */
    private CloudApiException toCloudException(Throwable throwable) {
        if (throwable instanceof RetrofitError) {
            try {
                return mapRetrofitError((RetrofitError) throwable);
            } catch (IOException e) {
                // Fall through
            } catch (Exception e) {
                // Fall through
            }
        }
        // Errors that are not RetrofitErrors also get code 200.
        return new CloudApiException(200, throwable);
    }

    private CloudApiException mapRetrofitError(RetrofitError retrofitError) throws IOException {
        CloudApiException result = null;

        if (retrofitError == null) {
            result = new CloudApiException(200, "Retrofit error is null");

        } else if (retrofitError.isNetworkError()) {
            // Network failures map to 100 and errors with no response at all map to 103, before
            // any body is read.
            result = new CloudApiException(100, retrofitError.getCause());

        } else if (retrofitError.getResponse() == null) {
            result = new CloudApiException(103, retrofitError.getCause());

        } else {
            // For HTTP errors the code is chosen from the body's error string, compared
            // case-sensitively; for example, "no_such_user" gives 105 and an unlisted string gives
            // 200.
            HttpError httpError = readErrorBody(retrofitError);

            if (httpError.error.equals("not_found") || httpError.error.equals("no_such_user")) {
                result = new CloudApiException(105, retrofitError.getCause());

            } else if (httpError.error.equals("bad_request")) {
                result = new CloudApiException(102, retrofitError.getCause());

            } else if (httpError.error.equals("forbidden") || httpError.error.equals("invalid_credentials")) {
                result = new CloudApiException(106, retrofitError.getCause());

            } else if (httpError.error.equals("unsupported_api_version")) {
                result = new CloudApiException(101, retrofitError.getCause());

            } else if (httpError.error.equals("username_exists") || httpError.error.equals("session_already_exists")) {
                result = new CloudApiException(104, retrofitError.getCause());

            } else if (httpError.error.equals("email_send_failed")) {
                result = new CloudApiException(107, retrofitError.getCause());
            } else {
                result = new CloudApiException(200, retrofitError.getCause());
            }
        }
        return result;
    }

    private HttpError readErrorBody(RetrofitError retrofitError) throws IOException {
        if (retrofitError.getResponse() == null) {
            throw new IOException("Retrofit error is null");
        }
        TypedInput typedInput = retrofitError.getResponse().getBody();
        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(new InputStreamReader(typedInput.in()));
            // A separate Gson with only snake_case naming reads the error body, so the client's
            // date format and adapters do not apply to it.
            Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
            return gson.fromJson(bufferedReader, HttpError.class);
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    // Fall through
                }
            }
        }
    }

    private String appAuthorization() {
        // The fixed application value is unshifted on each call, not cached.
        return unshift(AuthToken.appToken().token);
    }

    private String userAuthorization(String accessToken) {
        // Example: access token "abc" gives "UserToken abc".
        return AuthToken.userToken(accessToken).token;
    }

    private String userAgent() {
        // Example: "Android 2.1 (42)". It is sent in the ALVATIA_APP_VERSION header.
        return "Android " + AppInfo.getVersionName(context) + " (" + AppInfo.getVersionCode(context) + ")";
    }
}
