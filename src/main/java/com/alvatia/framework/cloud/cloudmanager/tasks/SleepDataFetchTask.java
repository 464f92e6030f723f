/*
 * Fetches the sleep records updated after a given time for a signed-in user and wraps each one in
 * a CloudSleepSession. The whole list is emitted as a single value. The class extends ApiErrorTask
 * as a raw type, so the result type is enforced only by the cast in transform.
 */
package com.alvatia.framework.cloud.cloudmanager.tasks;

import com.alvatia.framework.cloud.CloudTask;
import com.alvatia.framework.cloud.cloudapi.CloudApi;
import com.alvatia.framework.cloud.cloudapi.model.SleepData;
import com.alvatia.framework.cloud.cloudmanager.CloudUserAccessData;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;

/**
 * Retrieves sleep data from the cloud service, based on an existing access token 
 * for a user.
 */
public class SleepDataFetchTask extends ApiErrorTask {
	
	private CloudUserAccessData userAccessData;
	private CloudApi cloudApi;
	private String updatedAfter;
	
	/**
	 * All three arguments are required; unlike the upload tasks there is no anonymous path.
	 */
	public SleepDataFetchTask(CloudUserAccessData userAccessData, CloudApi cloudApi, String updatedAfter) {
		this.userAccessData = Preconditions.checkNotNull(userAccessData);
		this.cloudApi = Preconditions.checkNotNull(cloudApi);
		this.updatedAfter = Preconditions.checkNotNull(updatedAfter);
	}
	
	@Override
	protected CloudTask<List<SleepData>> source() {
		return cloudApi.getSleeps(userAccessData.accessToken, userAccessData.userId, updatedAfter);
	}
	
	@Override
	protected Observable transform(Object value) {
		// The cast assumes the value is the List<SleepData> produced by getSleeps in source().
		return wrapSleepData((List<SleepData>) value);
	}
	
	protected Observable<List<CloudSleepSession>> wrapSleepData(List<SleepData> sleepData) {
		List<CloudSleepSession> sleepSessions = new ArrayList<CloudSleepSession>();
		
		// Records keep the order the API returned them in; an empty result still emits one empty
		// list.
		for (SleepData singleSleepSession : sleepData) {
			sleepSessions.add(new CloudSleepSession(singleSleepSession));
		}
		
		return Observable.just(sleepSessions);
	}
}
