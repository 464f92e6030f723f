/*
 * Uploads one recorded session and then deletes its local data. It loads the event recording and
 * the signal set from storage, and builds the SessionData metadata from the recording info, the
 * event tracks and the signal descriptors. It sends that metadata together with the raw signal set
 * through putSession, or through the anonymous call when there is no access data. Local data is
 * deleted after each value the upload emits, and also when the API reports code 104. A failed
 * deletion is only logged.
 */
package com.alvatia.framework.cloud.cloudmanager.tasks;

import com.alvatia.encoding.ItemDescriptor;
import com.alvatia.framework.cloud.CloudTask;
import com.alvatia.framework.cloud.cloudapi.CloudApi;
import com.alvatia.framework.cloud.cloudapi.CloudApiException;
import com.alvatia.framework.cloud.cloudapi.model.SessionData;
import com.alvatia.framework.cloud.cloudapi.model.TimeValueTrack;
import com.alvatia.framework.cloud.cloudmanager.CloudUserAccessData;
import com.alvatia.framework.cloud.cloudmanager.CloudTaskException;
import com.alvatia.framework.codec.AppInfo;
import com.alvatia.framework.codec.Logger;
import com.alvatia.framework.data.ErrorCode;
import com.alvatia.framework.data.RecordingInfo;
import com.alvatia.framework.data.Recording;
import com.alvatia.framework.data.Sample;
import com.alvatia.framework.data.SignalSet;
import com.alvatia.framework.data.Track;
import com.alvatia.framework.storage.SessionStorage;
import com.alvatia.framework.storage.StorageAccessException;
import com.alvatia.framework.storage.StorageException;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.functions.Func1;

/**
 * Uploads a previously recorded sleep session. After a successful upload, the local session data is
 * deleted. 
 */
public class SessionUploadTask extends ApiErrorTask<Void, Void> {
	
	/**
	 * Identifies both stored parts of the recording, and is also the key used to delete them.
	 */
	private RecordingInfo session;
	private CloudUserAccessData userAccessData;
	private CloudApi cloudApi;
	private SessionStorage sessionStore;
	
	public SessionUploadTask(RecordingInfo session, CloudUserAccessData userAccessData, CloudApi cloudApi,
			SessionStorage sessionStore) {
		this.session = Preconditions.checkNotNull(session);
		this.userAccessData = userAccessData;
		this.cloudApi = Preconditions.checkNotNull(cloudApi);
		this.sessionStore = Preconditions.checkNotNull(sessionStore);
	}
	
	@Override
	protected CloudTask<Void> source() {
		Recording sessionEvent;
		SignalSet sessionData;
		CloudTask<Void> uploadTask;
		
		// Both reads finish before any upload is built; a StorageException returns a failed task,
		// which ChainedTask.mapError turns into code 201.
		try {
			sessionEvent = sessionStore.getSessionEvent(session);
			sessionData = sessionStore.getSessionData(session);
		} catch (StorageException e) {
			return failed(e);
		}
		
		if (userAccessData == null) {
			// The signal set is passed twice: it feeds the metadata built by buildSessionData, and
			// it is also sent as the upload's raw data.
			uploadTask = cloudApi.putSessionAnonymously(buildSessionData(session, sessionEvent, sessionData),
					sessionData);
		} else {
			uploadTask = cloudApi.putSession(userAccessData.accessToken, userAccessData.userId,
					buildSessionData(session, sessionEvent, sessionData), sessionData);
		}
		
		return new CloudTask<Void>() {
			
			@Override
			public Observable<Void> execute() {
				// The function runs once for each emitted value and deletes before passing the
				// value on. If the upload errors or completes without emitting, it is not called
				// and the local data stays.
				return uploadTask.execute().flatMap(new Func1() {
					
					@Override
					public Object call(Object value) {
						deleteLocalSession();
						return Observable.just(value);
					}
				});
			}
			
			@Override
			public Observable<Float> getProgress() {
				return uploadTask.getProgress();
			}
		};
	}
	
	@Override
	protected Observable<Void> transform(Void value) {
		return Observable.just(value);
	}
	
	@Override
	protected CloudTaskException mapApiError(CloudApiException exception) {
		// Code 104 deletes the local data and returns null instead of an exception; other codes
		// use the shared mapping, e.g. 106 becomes 103.
		switch (exception.errorCode) {
		case 104:
			// Delete the local session data and suppress the error
			deleteLocalSession();
			return null;
		default:
			return super.mapApiError(exception);
		}
	}
	
	/**
	 * Only a StorageAccessException is caught and logged, so a failed delete does not turn a
	 * finished upload into an error; the local data then remains. Other exceptions still
	 * propagate.
	 */
	private void deleteLocalSession() {
		try {
			sessionStore.deleteSessionData(session);
		} catch (StorageAccessException ex) {
			// Log the failure to delete, but don't fail
			Logger.error(ex);
		}
	}
	
	private SessionData buildSessionData(RecordingInfo session, Recording sessionEvent, SignalSet sessionData) {
		Preconditions.checkNotNull(session);
		Preconditions.checkNotNull(sessionEvent);
		Preconditions.checkNotNull(sessionData);
		
		ErrorCode errorCodeObject = session.getErrorCode();
		// A recording without an error code is sent with code 0.
		int errorCode = (errorCodeObject != null) ? errorCodeObject.getCode() : 0;
		
		// Start and end times, time zone and app version come from the recording info; the sample
		// rate comes from the signal data.
		return new SessionData(session.getStartTime(), session.getEndTime(), session.getTimeZone(),
				sessionData.getSampleRate(), AppInfo.getSoftwareVersion(), session.getAppVersion(), errorCode,
				buildTimeValueTracks(sessionEvent), buildSampledTracks(sessionData));
	}
	
	/**
	 * Builds one TimeValueTrack per track name, keeping the track's format. Each sample becomes a
	 * value and payload pair, in sample order.
	 */
	private Map<String, TimeValueTrack> buildTimeValueTracks(Recording sessionEvent) {
		Map<String, TimeValueTrack> timeValueTracks = new HashMap<String, TimeValueTrack>();
		
		for (String trackName : sessionEvent.getTrackNames()) {
			Track track = sessionEvent.getTrack(trackName);
			List<TimeValueTrack.TimeValue> values = new ArrayList<TimeValueTrack.TimeValue>();
			
			for (Sample sample : track.getSamples()) {
				values.add(new TimeValueTrack.TimeValue(sample.getValue(), sample.getPayload()));
			}
			
			timeValueTracks.put(trackName, new TimeValueTrack(values, track.getFormat()));
		}
		
		return timeValueTracks;
	}
	
	private Map<String, SessionData.SampledTrack> buildSampledTracks(SignalSet signalSet) {
		Map<String, SessionData.SampledTrack> sampledTracks = new HashMap<String, SessionData.SampledTrack>();
		
		// Each entry is keyed by the descriptor id and carries only the encoding and the element
		// count; the samples themselves travel in the SignalSet. If two descriptors share an id,
		// the later one replaces the earlier.
		for (int i = 0; i < signalSet.getCount(); i++) {
			ItemDescriptor itemDescriptor = signalSet.getKey(i);
			String encoding = itemDescriptor.getEncoding();
			int length = itemDescriptor.getElementCount();
			SessionData.SampledTrack track = new SessionData.SampledTrack("", encoding, length);
			sampledTracks.put(itemDescriptor.getId(), track);
		}
		
		return sampledTracks;
	}
}
