/*
 * Builds a SleepData record for one date from the stored session fragment and puts it to the
 * cloud, using the anonymous endpoint without access data. The record holds the fragment's dates,
 * times, events, channels and flags, plus the ids of the tips stored for that day. A storage or
 * tip storage failure becomes a failed task; through ChainedTask.mapError a TipStorageException
 * becomes code 202.
 */
package com.alvatia.framework.cloud.cloudmanager.tasks;

import android.content.Context;

import com.alvatia.framework.R;
import com.alvatia.framework.cloud.CloudTask;
import com.alvatia.framework.cloud.cloudapi.CloudApi;
import com.alvatia.framework.cloud.cloudapi.model.SleepData;
import com.alvatia.framework.cloud.cloudapi.model.TimeValueTrack;
import com.alvatia.framework.cloud.cloudmanager.CloudUserAccessData;
import com.alvatia.framework.codec.CalendarDate;
import com.alvatia.framework.data.Channel;
import com.alvatia.framework.data.Sample;
import com.alvatia.framework.data.Session;
import com.alvatia.framework.storage.SessionStorage;
import com.alvatia.framework.storage.StorageAccessException;
import com.alvatia.framework.tips.Tip;
import com.alvatia.framework.tips.TipStorage;
import com.alvatia.framework.tips.TipStorageException;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Observable;

/**
 * Uploads analyzed sleep data for a previously recorded sleep session.
 */
public class SleepDataBuildTask extends ApiErrorTask<Void, Void> {
	
	private Context context;
	private CalendarDate sleepDate;
	private CloudUserAccessData userAccessData;
	private CloudApi cloudApi;
	private SessionStorage dataStore;
	private TipStorage tipStore;
	
	public SleepDataBuildTask(Context context, CalendarDate sleepDate, CloudUserAccessData userAccessData,
			CloudApi cloudApi, SessionStorage dataStore, TipStorage tipStore) {
		// The context is not checked here, but it must be non-null by the time source() runs,
		// because buildSleepData reads the locale string from it.
		this.context = context;
		this.sleepDate = Preconditions.checkNotNull(sleepDate);
		this.userAccessData = userAccessData;
		this.cloudApi = Preconditions.checkNotNull(cloudApi);
		this.dataStore = Preconditions.checkNotNull(dataStore);
		this.tipStore = Preconditions.checkNotNull(tipStore);
	}
	
	@Override
	protected CloudTask<Void> source() {
		SleepData sleepData;
		
		// Both reads run before any API call, so either failure returns a failed task and nothing
		// is uploaded.
		try {
			sleepData = fetchSleepData();
		} catch (StorageAccessException e) {
			return failed(e);
		} catch (TipStorageException e) {
			return failed(e);
		}
		
		if (userAccessData == null) {
			return cloudApi.putSleepAnonymously(sleepData);
		} else {
			return cloudApi.putSleep(userAccessData.accessToken, userAccessData.userId, sleepData);
		}
	}
	
	@Override
	protected Observable<Void> transform(Void value) {
		return Observable.just(value);
	}
	
	private SleepData fetchSleepData() throws StorageAccessException, TipStorageException {
		Session session = dataStore.getFragment(sleepDate);
		return buildSleepData(session);
	}
	
	private SleepData buildSleepData(Session sessionData) throws TipStorageException {
		String date = sessionData.getDate().toString();
		double sleepStart = sessionData.getStartTime();
		double sleepEnd = sessionData.getEndTime();
		double sessionStart = sessionData.getSessionRangeStart();
		double sessionEnd = sessionData.getSessionRangeEnd();
		String tz = sessionData.getTimeZone();
		Map<String, Float> events = new HashMap<String, Float>();
		
		for (String eventName : sessionData.getEventNames()) {
			// Each event contributes only its value, keyed by event name; the map is a HashMap, so
			// its order is unspecified.
			events.put(eventName, sessionData.getEvent(eventName).getValue());
		}
		
		Map<String, TimeValueTrack> channels = new HashMap<String, TimeValueTrack>();
		
		for (String channelName : sessionData.getChannelNames()) {
			Channel channel = sessionData.getChannel(channelName);
			List<TimeValueTrack.TimeValue> timeValues = new ArrayList<TimeValueTrack.TimeValue>();
			
			// Channels are converted the same way as recording tracks: value and payload pairs in
			// sample order, with the channel's format kept.
			for (Sample sample : channel.getSamples()) {
				timeValues.add(new TimeValueTrack.TimeValue(sample.getValue(), sample.getPayload()));
			}
			
			String format = channel.getFormat();
			channels.put(channelName, new TimeValueTrack(timeValues, format));
		}
		
		String[] flags = sessionData.getFlags().toArray(new String[0]);
		// Tips are looked up for the session's own date and for the locale string in the app
		// resources.
		String locale = context.getString(R.string.locale);
		List<Tip> tips = tipStore.getTipsForDay(sessionData.getDate(), locale);
		int[] tipIds = new int[tips.size()];
		
		// tipIds keeps the list order, so tipIds[i] always belongs to tips.get(i); an empty tip
		// list gives an empty array.
		for (int i = 0; i < tipIds.length; i++) {
			tipIds[i] = Integer.valueOf(tips.get(i).getId());
		}
		
		return new SleepData(date, tz, sleepStart, sleepEnd, sessionStart, sessionEnd, events, channels, flags,
				tipIds, "0");
	}
}
