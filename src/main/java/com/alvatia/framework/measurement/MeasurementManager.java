/*
 * Runs at most one measurement at a time and reports its life cycle as Android broadcasts. start
 * builds a MeasurementSession after pruning old stored sessions. Control calls are forwarded only
 * while a session exists and are otherwise ignored. The session callback turns events into intents
 * and, on finish, drops the reference so a new start is possible. The remaining methods work on
 * stored data only: marking and re-analyzing sessions left open, and reading sessions and their
 * events back.
 */
package com.alvatia.framework.measurement;

import android.content.Context;
import android.content.Intent;

import com.alvatia.framework.analysis.FrameworkException;
import com.alvatia.framework.analysis.SleepSettings;
import com.alvatia.framework.codec.CalendarDate;
import com.alvatia.framework.codec.Logger;
import com.alvatia.framework.data.DataException;
import com.alvatia.framework.data.ErrorCode;
import com.alvatia.framework.data.Recording;
import com.alvatia.framework.data.RecordingInfo;
import com.alvatia.framework.data.Session;
import com.alvatia.framework.input.DeviceException;
import com.alvatia.framework.input.InputException;
import com.alvatia.framework.storage.SessionStorage;
import com.alvatia.framework.storage.StorageException;
import com.alvatia.sensor.SensorIdentifier;

import java.util.List;

public final class MeasurementManager {

	public enum EndState {
		SUCCESS, CANCELED, ERROR
	}

	public enum ErrorType {
		NONE, OTHER, CONNECTION, ANALYSIS, INPUT, STORAGE
	}

	private final Context context;
	private final SessionStorage storage;
	/**
	 * Non-null from start until the finish callback; volatile because that callback runs on the
	 * session's handler thread while other methods may read it on other threads.
	 */
	private volatile MeasurementSession measurementSession = null;
	private MeasurementSession.MeasurementListener callback = new MeasurementSession.MeasurementListener() {

		@Override
		public void onStarted(MeasurementSession source) {
			context.sendBroadcast(new Intent("com.alvatia.framework.measurement.MeasurementManager.action.ANALYSIS_DID_START"));
		}

		@Override
		public void onReconnecting(MeasurementSession source) {
			context.sendBroadcast(new Intent("com.alvatia.framework.measurement.MeasurementManager.action.RECONNECT_DID_START"));
		}

		@Override
		public void onReconnected(MeasurementSession source) {
			context.sendBroadcast(new Intent("com.alvatia.framework.measurement.MeasurementManager.action.RECONNECT_DID_FINISH"));
		}

		@Override
		public void onAlarm(MeasurementSession source) {
			context.sendBroadcast(new Intent("com.alvatia.framework.measurement.MeasurementManager.action.SMART_ALARM_TRIGGERED"));
		}

		// An error decides the state even when canceled is true, so a failed cancel is reported as
		// ERROR; with no error, canceled gives CANCELED and otherwise SUCCESS.
		@Override
		public void onFinished(MeasurementSession source, DataException error,
				CalendarDate result, boolean canceled) {
			measurementSession = null;
			ErrorType errorType = errorTypeOf(error);
			EndState endState = EndState.SUCCESS;

			if (errorType != ErrorType.NONE) {
				endState = EndState.ERROR;
				Logger.error(error);
			} else if (canceled) {
				endState = EndState.CANCELED;
			}

			broadcastAnalysisFinished(endState, errorType, result);
		}
	};

	public MeasurementManager(Context context, SessionStorage storage) {
		this.context = context;
		this.storage = storage;
	}

	/**
	 * Ignored, without checking its arguments, while a measurement runs. A failure to delete old
	 * sessions is only logged, and the start continues.
	 */
	public void start(SensorIdentifier sensor, Reading options) {
		if (this.measurementSession == null) {

			if (sensor == null) {
				throw new IllegalArgumentException("sensor is null");
			}

			if (options == null) {
				throw new IllegalArgumentException("analysis options is null");
			}

			try {
				deleteOldSessions();
			} catch (DataException e) {
				Logger.error(e);
			}

			this.measurementSession = new MeasurementSession(options,
					sensor,
					this.storage, this.callback);

			this.measurementSession.start();
		}
	}

	public void stop() {
		if (this.measurementSession != null) {
			this.measurementSession.stop();
		}
	}

	public void cancel() {
		if (this.measurementSession != null) {
			this.measurementSession.cancel();
		}
	}

	/**
	 * Does nothing when idle; the rating reaches the current analysis session, which throws
	 * IllegalStateException if its stored session does not exist yet.
	 */
	public void addSample(Rating sample) throws DataException {
		if (this.measurementSession != null) {
			this.measurementSession.addSample(sample);
		}
	}

	/**
	 * Hour and minute are validated on the caller's thread and throw IllegalArgumentException when
	 * out of range.
	 */
	public void setAlarmTime(int hourOfDay, int minute) {
		if (this.measurementSession != null) {
			this.measurementSession.setAlarmTime(hourOfDay, minute);
		}
	}

	public void clearAlarmTime() {
		if (this.measurementSession != null) {
			this.measurementSession.clearAlarmTime();
		}
	}

	public boolean isRunning() {
		return this.measurementSession != null;
	}

	/**
	 * True only after the first analysis session has reported its start; false when idle.
	 */
	public boolean isAnalysisStarted() {
		return this.measurementSession != null ? this.measurementSession.isStarted()
				: false;
	}

	public boolean isRetrying() {
		return this.measurementSession != null ? this.measurementSession.isRetrying()
				: false;
	}

	public boolean hasEnoughStorage() {
		// at least 20 MiB free
		return this.storage.getFreeSpace() >= 20971520L;
	}

	/**
	 * Allowed only while idle. Each open session is marked as not closed and then analyzed; a
	 * failure in either step is logged for that session and the loop goes on.
	 */
	public void closeOpenSessions(SleepSettings settings) throws DataException {
		if (!isRunning()) {
			List<RecordingInfo> infos = this.storage.getOpenSessionInfos();

			for (RecordingInfo info : infos) {
				try {
					this.storage.setSessionMetadata(info,
							ErrorCode.SESSION_WAS_NOT_CLOSED);

				} catch (DataException e) {
					// just log issue, still need to analyze even if we
					// cannot set meta data
					Logger.error(e);
				}

				SessionAnalyzer analyzer = new SessionAnalyzer(this.storage);

				try {
					analyzer.analyze(info, settings);

				} catch (DataException e) {
					Logger.error(e);
				}
			}
		} else {
			throw new IllegalStateException(
					"Can not close open session. Analysis in progress.");
		}
	}

	/**
	 * Returns null when storage has no session for the date; otherwise bundles the session with
	 * the events recorded inside its time range.
	 */
	public StoredSessionData getAnalysis(CalendarDate date) throws DataException {
		StoredSessionData sessionData = null;

		Session session = this.storage.getFragment(date);

		if (session != null) {
			List<Recording> events = this.storage.getEventsBetween(
					session.getSessionRangeStart(),
					session.getSessionRangeEnd());

			sessionData = new StoredSessionData(session, events);
		}

		return sessionData;
	}

	public List<CalendarDate> getSleepSessions() throws DataException {

		return this.storage.getSessions();
	}

	private void deleteOldSessions() throws DataException {
		List<RecordingInfo> infos = this.storage.getSessionInfos();
		// sessions older than ten days
		double maxAge = (System.currentTimeMillis() / 1000.0)
				- 864000.0;

		// A session is deleted when getEndTime() is below the cutoff, which is now minus 864000
		// s (10 × 24 × 3600).
		for (RecordingInfo info : infos) {
			if (info.getEndTime() < maxAge) {
				this.storage.deleteSessionData(info);
			}
		}
	}

	/**
	 * Both enum values travel as serializable extras; the sleep date is added as an int only when
	 * an analysis result exists.
	 */
	private void broadcastAnalysisFinished(EndState endState,
			ErrorType errorType, CalendarDate sleepDate) {
		Intent intent = new Intent("com.alvatia.framework.measurement.MeasurementManager.action.ANALYSIS_DID_FINISH");

		intent.putExtra("com.alvatia.framework.measurement.MeasurementManager.extra.ANALYSIS_ERROR", errorType);
		intent.putExtra("com.alvatia.framework.measurement.MeasurementManager.extra.END_STATE", endState);

		if (sleepDate != null) {
			intent.putExtra("com.alvatia.framework.measurement.MeasurementManager.extra.SLEEP_DATE", sleepDate.toInt());
		}

		this.context.sendBroadcast(intent);
	}

	/**
	 * The first matching check wins, so a DeviceException maps to CONNECTION even if it also
	 * matches a later type.
	 */
	private ErrorType errorTypeOf(DataException exception) {

		ErrorType errorType;

		if (exception == null) {
			errorType = ErrorType.NONE;

		} else if (exception instanceof DeviceException) {
			errorType = ErrorType.CONNECTION;

		} else if (exception instanceof FrameworkException) {
			errorType = ErrorType.ANALYSIS;

		} else if (exception instanceof InputException) {
			errorType = ErrorType.INPUT;

		} else if (exception instanceof StorageException) {
			errorType = ErrorType.STORAGE;

		} else {
			errorType = ErrorType.OTHER;
		}

		return errorType;
	}
}
