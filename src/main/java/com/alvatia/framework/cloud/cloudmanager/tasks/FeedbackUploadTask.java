/*
 * Reads the stored session fragment for one date to get its session range. It combines that range
 * with the title, comment, app version and locale into a Feedback, then posts it, using the
 * anonymous endpoint when there is no access data. A storage failure while reading comes back as a
 * failed task rather than a thrown exception.
 */
package com.alvatia.framework.cloud.cloudmanager.tasks;

import android.content.Context;

import com.alvatia.framework.cloud.CloudTask;
import com.alvatia.framework.cloud.cloudapi.CloudApi;
import com.alvatia.framework.cloud.cloudapi.model.Feedback;
import com.alvatia.framework.cloud.cloudmanager.CloudUserAccessData;
import com.alvatia.framework.codec.AppInfo;
import com.alvatia.framework.codec.CalendarDate;
import com.alvatia.framework.data.Session;
import com.alvatia.framework.storage.SessionStorage;
import com.alvatia.framework.storage.StorageAccessException;
import com.google.common.base.Preconditions;

import rx.Observable;

/**
 * Uploads feedback for a previously recorded sleep session.
 */
public class FeedbackUploadTask extends ApiErrorTask<Void, Void> {
	
	private Context context;
	private CalendarDate sleepDate;
	private String title;
	private String comment;
	private CloudUserAccessData userAccessData;
	private CloudApi cloudApi;
	private SessionStorage dataStore;
	
	/**
	 * Title, date, context, API and storage are required; the comment and the access data may be
	 * null.
	 */
	public FeedbackUploadTask(Context context, CalendarDate sleepDate, String title, String comment,
			CloudUserAccessData userAccessData, CloudApi cloudApi, SessionStorage dataStore) {
		this.context = Preconditions.checkNotNull(context);
		this.cloudApi = Preconditions.checkNotNull(cloudApi);
		this.dataStore = Preconditions.checkNotNull(dataStore);
		this.sleepDate = Preconditions.checkNotNull(sleepDate);
		this.title = Preconditions.checkNotNull(title);
		this.comment = comment;
		this.userAccessData = userAccessData;
	}
	
	@Override
	protected CloudTask<Void> source() {
		Feedback feedback;
		
		try {
			// The storage read happens inside source(), so a StorageAccessException is returned
			// through failed(e) and the API is never called.
			feedback = collectFeedback();
		} catch (StorageAccessException e) {
			return failed(e);
		}
		
		// Without access data neither token nor user id is sent; the feedback goes through the
		// anonymous endpoint.
		if (userAccessData == null) {
			return cloudApi.postFeedbackAnonymously(feedback);
		} else {
			return cloudApi.postFeedback(userAccessData.accessToken, userAccessData.userId, feedback);
		}
	}
	
	@Override
	protected Observable<Void> transform(Void value) {
		return Observable.just(value);
	}
	
	private Feedback collectFeedback() throws StorageAccessException {
		String appVersion = AppInfo.getAppVersion(context);
		String locale = AppInfo.getLocale(context);
		// Only the range start and end are taken from the fragment; the feedback keeps the date
		// itself as its key.
		Session sessionData = dataStore.getFragment(sleepDate);
		double sessionStart = sessionData.getSessionRangeStart();
		double sessionEnd = sessionData.getSessionRangeEnd();
		
		return new Feedback(title, comment, sleepDate, appVersion, locale, sessionStart, sessionEnd);
	}
}
