/*
 * Runs three steps for one sleep date as one task: the session sync, the sleep data build and
 * upload, and the feedback upload. source() builds all three up front with the same date, access
 * data, API and storage objects. The wrapper it returns subscribes to them in that order and emits
 * only the last value. Reported progress comes from the first step alone. A failure is mapped by
 * ChainedTask's rules, e.g. a raw StorageException becomes code 201.
 */
package com.alvatia.framework.cloud.cloudmanager.feedback;

import android.content.Context;

import com.alvatia.framework.cloud.CloudTask;
import com.alvatia.framework.cloud.cloudapi.CloudApi;
import com.alvatia.framework.cloud.cloudmanager.CloudUserAccessData;
import com.alvatia.framework.cloud.cloudmanager.tasks.ChainedTask;
import com.alvatia.framework.cloud.cloudmanager.tasks.FeedbackUploadTask;
import com.alvatia.framework.cloud.cloudmanager.tasks.SleepDataBuildTask;
import com.alvatia.framework.cloud.cloudmanager.tasks.SleepSessionsSyncTask;
import com.alvatia.framework.codec.CalendarDate;
import com.alvatia.framework.storage.SessionStorage;
import com.alvatia.framework.tips.TipStorage;
import com.google.common.base.Preconditions;

import rx.Observable;

public class FullSyncTask extends ChainedTask<Void, Void> {
	
	private Context context;
	private CalendarDate sleepDate;
	private String feedbackTitle;
	private String feedbackComment;
	private CloudUserAccessData userAccessData;
	private CloudApi cloudApi;
	private SessionStorage dataStore;
	private TipStorage tipStore;
	
	public FullSyncTask(Context context, CalendarDate sleepDate, String feedbackTitle,
			String feedbackComment, CloudUserAccessData userAccessData, CloudApi cloudApi, SessionStorage dataStore,
			TipStorage tipStore) {
		// The comment and the access data may be null; every other argument fails here with a
		// NullPointerException instead of later inside a step.
		this.context = Preconditions.checkNotNull(context);
		this.sleepDate = Preconditions.checkNotNull(sleepDate);
		this.feedbackTitle = Preconditions.checkNotNull(feedbackTitle);
		this.feedbackComment = feedbackComment;
		this.userAccessData = userAccessData;
		this.cloudApi = Preconditions.checkNotNull(cloudApi);
		this.dataStore = Preconditions.checkNotNull(dataStore);
		this.tipStore = Preconditions.checkNotNull(tipStore);
	}
	
	@Override
	protected CloudTask<Void> source() {
		// If a step's error reaches this task as a CloudTaskException, ChainedTask.mapError passes
		// it through unchanged; any other Throwable is wrapped, with 300 for types it does not
		// list.
		final CloudTask<Void> sleepSessions = new SleepSessionsSyncTask(sleepDate, userAccessData, cloudApi, dataStore)
				.run();
		final CloudTask<Void> sleepData = new SleepDataBuildTask(context, sleepDate, userAccessData, cloudApi,
				dataStore, tipStore).run();
		final CloudTask<Void> feedback = new FeedbackUploadTask(context, sleepDate, feedbackTitle, feedbackComment,
				userAccessData, cloudApi, dataStore).run();
		
		// Wrapper around the three tasks, which reports the progress of the first task only.
		return new CloudTask<Void>() {
			
			@Override
			public Observable<Void> execute() {
				// concat subscribes to each observable only after the previous one completes, so
				// the feedback is posted last. If none of the three emits anything, last() fails
				// with NoSuchElementException, which ChainedTask.mapError wraps as code 300.
				return Observable.concat(sleepSessions.execute(), sleepData.execute(), feedback.execute()).last();
			}
			
			@Override
			public Observable<Float> getProgress() {
				// Progress therefore can read as finished while the sleep data and feedback steps
				// are still running.
				return sleepSessions.getProgress();
			}
		};
	}
	
	@Override
	protected Observable<Void> transform(Void value) {
		return Observable.just(value);
	}
}
