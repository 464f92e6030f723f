/*
 * Runs sleep analysis for one recorded session and stores the result as a fragment keyed by
 * calendar date. analyze asks resolveRange for the time span, widening it to cover any fragment
 * already saved for that date, then loads the recordings in that span. runAnalysis feeds them,
 * along with earlier days' fragments, to a freshly built analyzer. The saved session's date is
 * returned, and a summary of run duration and selected readings is sent to LogFacade.
 */
package com.alvatia.framework.measurement;

import com.alvatia.framework.codec.CalendarDate;
import com.alvatia.framework.codec.LogFacade;
import com.alvatia.framework.analysis.AnalysisFactory;
import com.alvatia.framework.analysis.SleepAnalysisException;
import com.alvatia.framework.analysis.SleepAnalyzer;
import com.alvatia.framework.analysis.SleepSettings;
import com.alvatia.framework.data.HasStartTime;
import com.alvatia.framework.data.Reading;
import com.alvatia.framework.data.Recording;
import com.alvatia.framework.data.RecordingInfo;
import com.alvatia.framework.data.Session;
import com.alvatia.framework.storage.SessionStorage;
import com.alvatia.framework.storage.StorageAccessException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

public class SessionAnalyzer {

	/**
	 * Source of session info, recordings and stored fragments, and the destination of each
	 * analysis result.
	 */
	private SessionStorage store;

	public SessionAnalyzer(SessionStorage storage) {
		store = storage;
	}

	/**
	 * Returns the date of the stored result and throws NoSessionDataException when the range is empty
	 * or holds no recordings.
	 */
	public CalendarDate analyze(HasStartTime session, SleepSettings settings) throws StorageAccessException, SleepAnalysisException, NoSessionDataException {
		long startTime = System.currentTimeMillis();

		AnalysisRange target = resolveRange(session);
		// Start and end are compared exactly as doubles, so only an identical pair counts as
		// empty.
		if (target.start == target.end)
			throw new NoSessionDataException("Session gives an empty analysis range");

		List<Recording> frames = store.getEventsBetween(target.start, target.end);

		if (frames.size() == 0)
			throw new NoSessionDataException("Session and the related day do not contain any data");

		Session sessionData = runAnalysis(settings, target, frames);
		store.saveFragment(sessionData);

		List<LogFacade.Attribute> attributes = new ArrayList<>();
		// Whole seconds, truncated: a 2.9-second run logs 2.
		long durationSec = (System.currentTimeMillis() - startTime) / 1000;
		attributes.add(new LogFacade.Attribute("batch_analysis_duration", durationSec));

		// Each reading is added only when the analysis produced it, so the number of logged
		// attributes varies from run to run.
		Reading rhr = sessionData.getEvent("resting_heart_rate");
		if (rhr != null)
			attributes.add(new LogFacade.Attribute("resting_heart_rate", rhr.getValue()));

		Reading arr = sessionData.getEvent("average_respiration_rate");
		if (arr != null)
			attributes.add(new LogFacade.Attribute("average_respiration_rate", arr.getValue()));

		Reading stageDuration = sessionData.getEvent("stage_duration_S");
		if (stageDuration != null)
			attributes.add(new LogFacade.Attribute("sleep_time", stageDuration.getValue()));

		Reading sensorStatus = sessionData.getEvent("sensor_status");
		if (sensorStatus != null)
			attributes.add(new LogFacade.Attribute("sensor_status", sensorStatus.getValue()));

		LogFacade.logEvent("Measuring finished", attributes.toArray(new LogFacade.Attribute[attributes.size()]));
		return sessionData.getDate();
	}

	private class AnalysisRange {

		/**
		 * The beginning of the range unix timestamp in seconds since January 1, 1970.
		 */
		public final double start;

		/**
		 * The end of the range unix timestamp in seconds since January 1, 1970.
		 */
		public final double end;

		/**
		 * Zone ID from the recording info, passed unchanged to the analyzer.
		 */
		public final String timeZone;

		/**
		 * Session date from sessionDate, used as the key for fragment lookup and for fetching
		 * earlier days.
		 */
		public final CalendarDate date;

		public AnalysisRange(double start, double end, CalendarDate recordDate, String timeZone) {
			this.start = start;
			this.end = end;
			this.date = recordDate;
			this.timeZone = timeZone;
		}
	}

	private AnalysisRange resolveRange(HasStartTime session) throws StorageAccessException, NoSessionDataException {

		RecordingInfo recordingInfo = store.getSessionInfo(session);
		if (session == null || recordingInfo == null)
			throw new NoSessionDataException("Invalid session handle. Session not found.");

		CalendarDate sessionDate = sessionDate(recordingInfo);

		// When a fragment already exists for this date, the range becomes the union of both spans,
		// so the new analysis also covers the earlier data.
		Session fragment = store.getFragment(sessionDate);
		if (fragment == null) {
			return new AnalysisRange(recordingInfo.getStartTime(),
					recordingInfo.getEndTime(), sessionDate, recordingInfo.getTimeZone());
		} else {
			return new AnalysisRange(Math.min(recordingInfo.getStartTime(), fragment.getStartTime()),
					Math.max(recordingInfo.getEndTime(), fragment.getEndTime()), sessionDate,
					recordingInfo.getTimeZone());
		}
	}

	private CalendarDate sessionDate(RecordingInfo info) {

		double time = info.getStartTime();
		TimeZone timeZone = TimeZone.getTimeZone(info.getTimeZone());
		// A zone that compares equal to GMT, which is also what TimeZone.getTimeZone returns for
		// an unrecognized ID, is replaced by the device default zone.
		if (timeZone.equals(TimeZone.getTimeZone("GMT")))
			timeZone = TimeZone.getDefault();

		Calendar calendar = GregorianCalendar.getInstance(timeZone);
		// The start time is in seconds; multiplying by 1000 and casting drops any fractional
		// milliseconds.
		calendar.setTimeInMillis((long)(time * 1000));
		CalendarDate date = new CalendarDate(calendar);

		// Sessions that start at noon or later belong to the next day: a 22:00 start is dated the
		// following day, while a 03:00 start keeps its own day.
		if (calendar.get(Calendar.HOUR_OF_DAY) >= 12) {
			date = date.plusDays(1);
		}

		return date;
	}

	private Session runAnalysis(SleepSettings preferences,
								 AnalysisRange target,
								 List<Recording> frames
	) throws SleepAnalysisException, StorageAccessException {

		AnalysisFactory factory = new AnalysisFactory();
		// A new analyzer is built from the settings on every call, and its window size is passed
		// as the limit for fetching earlier fragments.
		SleepAnalyzer analyzer = factory.createSleepAnalyzer(preferences);
		List<Session> previousDays = store.getFragmentsBefore(target.date, analyzer.getWindowSize());

		return analyzer.analyzeSleep(frames, target.start, target.end, previousDays, target.date, target.timeZone);
	}
}
