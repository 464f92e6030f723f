/*
 * Wraps the cloud API calls for accounts, feedback and sync in CloudTask objects, mostly built
 * from anonymous ApiErrorTask subclasses whose source issues the API call and whose transform
 * shapes the result. API error codes are translated to task error codes by ApiErrorTask's shared
 * mapping; login and password reset override it for a few codes. The access data set through
 * setUserAccessData is shared state: uploadFeedback hands it, possibly null, to FullSyncTask, and
 * startSync does nothing while it is null. Sync results come back as broadcasts, not as return
 * values.
 */
package com.alvatia.framework.cloud.cloudmanager;

import android.content.Context;
import android.content.Intent;

import com.alvatia.framework.cloud.CloudTask;
import com.alvatia.framework.cloud.cloudapi.CloudApi;
import com.alvatia.framework.cloud.cloudapi.CloudApiException;
import com.alvatia.framework.cloud.cloudapi.model.CloudAccessToken;
import com.alvatia.framework.cloud.cloudapi.model.PasswordResetData;
import com.alvatia.framework.cloud.cloudapi.model.PasswordResetResponse;
import com.alvatia.framework.cloud.cloudapi.model.UserCredentials;
import com.alvatia.framework.cloud.cloudapi.model.UserIdentity;
import com.alvatia.framework.cloud.cloudmanager.feedback.FullSyncTask;
import com.alvatia.framework.cloud.cloudmanager.sync.CloudSyncManager;
import com.alvatia.framework.cloud.cloudmanager.tasks.ApiErrorTask;
import com.alvatia.framework.codec.CalendarDate;
import com.alvatia.framework.storage.SessionStorage;
import com.alvatia.framework.storage.StorageAccessException;
import com.alvatia.framework.tips.TipStorage;
import com.alvatia.framework.user.UserDataStorage;

import rx.Observable;

/**
 * The CloudManager class provides access to the cloud services, coordinating user 
 * account management with the sync functionality.
 */
public class CloudManager {
	
	private final Context context;
	private final CloudApi cloudApi;
	private final SessionStorage dataStore;
	private final TipStorage tipStore;
	private final CloudSyncManager syncer;
	/**
	 * Null until setUserAccessData is called and again after clearUserAccessData; while null,
	 * startSync is a no-op and the feedback and sleep data uploads use their anonymous endpoints.
	 */
	private CloudUserAccessData userAccessData;
	
	public CloudManager(Context context, CloudApi cloudApi, SessionStorage dataStore, TipStorage tipStore,
			UserDataStorage userDataStore) {
		this.context = context;
		this.cloudApi = cloudApi;
		this.dataStore = dataStore;
		this.tipStore = tipStore;
		// The sync manager shares this instance's API and storage objects, but it gets the access
		// data only as an argument to each startSync call.
		this.syncer = new CloudSyncManager(context, cloudApi, dataStore, tipStore, userDataStore);
	}
	
	public void setUserAccessData(CloudUserAccessData userAccessData) {
		this.userAccessData = userAccessData;
	}
	
	public void clearUserAccessData() {
		this.userAccessData = null;
	}
	
	/**
	 * Requests an API access token.
	 */
	public CloudTask<CloudAccessToken> requestToken(final String username, final String password) {
		// The token for the credentials is passed on unchanged, and API errors use the
		// shared mapping.
		return new ApiErrorTask<CloudAccessToken, CloudAccessToken>() {
			
			@Override
			protected CloudTask<CloudAccessToken> source() {
				return cloudApi.authorize(username, password);
			}
			
			@Override
			protected Observable<CloudAccessToken> transform(CloudAccessToken accessToken) {
				return Observable.just(accessToken);
			}
		}.run();
	}
	
	public CloudUserAccessData getUserAccessData() {
		return userAccessData;
	}
	
	/**
	 * Performs a login for the given <code>username</code> and <code>password</code> combination.
	 * 
	 * @return The result of the task contains a valid access token for the user
	 */
	public CloudTask<CloudAccessToken> login(final String username, final String password) {
		// The account is created with postUser, and the UserIdentity it returns is discarded:
		// transform calls authorize with the same credentials, so the task's result is an access
		// token.
		return new ApiErrorTask<UserIdentity, CloudAccessToken>() {
			
			@Override
			protected CloudTask<UserIdentity> source() {
				UserCredentials credentials = new UserCredentials(username, password);
				return cloudApi.postUser(credentials);
			}
			
			@Override
			protected Observable<CloudAccessToken> transform(UserIdentity result) {
				return cloudApi.authorize(username, password).execute();
			}
			
			@Override
			protected CloudTaskException mapApiError(CloudApiException exception) {
				// API code 104 becomes task code 102 here; any other code falls through to the
				// shared mapping, e.g. API 101 becomes 106 and an unlisted code becomes 101.
				switch (exception.errorCode) {
				case 104:
					return new CloudTaskException(102, exception);
				default:
					return super.mapApiError(exception);
				}
			}
		}.run();
	}
	
	public CloudTask<PasswordResetResponse> requestPasswordReset(final String email) {
		return new ApiErrorTask<PasswordResetResponse, PasswordResetResponse>() {
			@Override
			protected CloudTask<PasswordResetResponse> source() {
				return cloudApi.postPasswordReset(new PasswordResetData(email));
			}
			
			@Override
			protected Observable<PasswordResetResponse> transform(PasswordResetResponse value) {
				return Observable.just(value);
			}
			
			@Override
			protected CloudTaskException mapApiError(CloudApiException exception) {
				// API codes 105 and 107 keep their numbers as task codes; without these cases the
				// shared mapping would turn both into 101.
				switch (exception.errorCode) {
				case 105:
					return new CloudTaskException(105, exception);
				case 107:
					return new CloudTaskException(107, exception);
				default:
					return super.mapApiError(exception);
				}
			}
		}.run();
	}
	
	/**
	 * Uploads data from the given session as feedback.
	 */
	public CloudTask<Void> uploadFeedback(CalendarDate date, String title, String comment) {
		// A new FullSyncTask is built on every call and reads userAccessData at that moment, so
		// feedback sent while logged out goes to the anonymous endpoints.
		return new FullSyncTask(context, date, title, comment, userAccessData, cloudApi, dataStore, tipStore).run();
	}
	
	/**
	 * Checks if there is a sync pending or in progress at the moment.
	 */
	public boolean isSyncPending() {
		return syncer.isRunning();
	}
	
	/**
	 * Returns a flag indicating if the sync is needed.
	 * 
	 * @return Returns <code>true</code> if sync is needed, otherwise <code>false</code>
	 * @throws StorageAccessException
	 */
	public boolean needsSync() throws StorageAccessException {
		return syncer.needsSync();
	}
	
	public void startSync(SyncSettings settings) {
		// Without access data the call returns silently: no sync runs and neither broadcast is
		// sent, so a receiver waiting for CLOUD_SYNC_FINISHED gets nothing.
		if (userAccessData != null) {
			syncer.startSync(userAccessData, settings, new CloudSyncManager.SyncCallback() {
				
				@Override
				public void onStarted() {
					context.sendBroadcast(new Intent("com.alvatia.framework.cloud.cloudmanager.CloudManager.action.CLOUD_SYNC_STARTED"));
				}
				
				@Override
				public void onFinished(String newTimeStamp, Throwable error) {
					Intent intent = new Intent("com.alvatia.framework.cloud.cloudmanager.CloudManager.action.CLOUD_SYNC_FINISHED");
					// SYNC_ERROR is added only on failure, so receivers can tell success from
					// failure by its absence. The Throwable goes through the Serializable overload
					// of putExtra and is read back with getSerializableExtra.
					if (error != null) {
						intent.putExtra("com.alvatia.framework.cloud.cloudmanager.CloudManager.extra.SYNC_ERROR", error);
					}
					// The timestamp extra is set on success and on failure alike, with whatever
					// value the sync manager passes.
					intent.putExtra("com.alvatia.framework.cloud.cloudmanager.CloudManager.extra.LATEST_UPDATED_TIME", newTimeStamp);
					context.sendBroadcast(intent);
				}
			});
		}
	}
}
