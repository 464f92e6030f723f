/*
 * Keeps one measurement alive across failures by running successive AnalysisSessions on its own
 * handler thread. Public calls post work to that thread, where the current analysis session is
 * created, stopped, canceled or given a new alarm trigger. Each analysis session uses the same
 * handler, so all their posted steps run in one queue, in order. When an analysis session ends
 * without a stop request, a new one starts after an exponential back-off. Start, reconnecting,
 * reconnected, alarm and finish events go to the MeasurementListener, and the thread is quit after
 * the final finish.
 */
package com.alvatia.framework.measurement;

import android.os.Handler;
import android.os.HandlerThread;

import com.alvatia.framework.codec.CalendarDate;
import com.alvatia.framework.codec.Logger;
import com.alvatia.framework.data.DataException;
import com.alvatia.framework.input.InputController;
import com.alvatia.framework.input.InputSource;
import com.alvatia.framework.input.NoiseInput;
import com.alvatia.framework.input.SensorInput;
import com.alvatia.framework.storage.SessionStorage;
import com.alvatia.sensor.SensorIdentifier;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

class MeasurementSession {

	private final Reading options;
	private final SensorIdentifier sensor;
	private final SessionStorage storage;
	/**
	 * Started in start; its handler exists only after prepareHandler, so nothing may be posted
	 * before then.
	 */
	private final AnalysisThread thread;
	private final MeasurementListener measurementListener;

	/**
	 * Volatile because addSample reads it on the caller's thread while the handler thread replaces
	 * or clears it.
	 */
	private volatile AnalysisSession analysisSession = null;
	/**
	 * Becomes true at the first analysis start; it decides whether later starts are reported as
	 * reconnects.
	 */
	private boolean started = false;
	/**
	 * Once true, further stop or cancel calls are ignored, and a finishing analysis session ends
	 * the measurement instead of being retried.
	 */
	private boolean stopRequested = false;
	/**
	 * Failed attempts since the last successful start; it drives isRetrying and the back-off
	 * delay.
	 */
	private int retryCount = 0;
	/**
	 * Kept so that each new analysis session, retries included, gets the same daily alarm.
	 */
	private TimeOfDay alarmTime = null;

	/**
	 * Each callback checks that it comes from the current analysis session and throws
	 * IllegalStateException otherwise.
	 */
	private AnalysisSession.Listener analysisListener = new AnalysisSession.Listener() {

		@Override
		public void onStarted(AnalysisSession source) {
			if (source != analysisSession) {
				throw new IllegalStateException(
						"Unknown analysis session started");
			}
			onAnalysisStarted();

		}

		@Override
		public void onFinished(AnalysisSession source, DataException error,
				CalendarDate result, boolean canceled) {
			if (source != analysisSession) {
				throw new IllegalStateException(
						"Unknown analysis session finished");
			}

			onAnalysisFinished(error, result, canceled);
		}

		@Override
		public void onSmartAlarm(AnalysisSession source) {
			if (source != analysisSession) {
				throw new IllegalStateException(
						"Unknown analysis session notified smart alarm");
			}

			notifyAlarm();
		}
	};

	public MeasurementSession(Reading options, SensorIdentifier sensor,
			SessionStorage storage,
			MeasurementListener measurementListener) {

		this.options = options;
		this.sensor = sensor;
		this.storage = storage;
		this.measurementListener = measurementListener;

		this.thread = new AnalysisThread();
	}

	/**
	 * The thread must be started before prepareHandler, whose getLooper waits until the looper is
	 * ready; a second start call fails in Thread.start.
	 */
	public void start() {

		Logger.debug("Getting ready to start MeasurementSession");

		this.thread.start();
		this.thread.prepareHandler();

		post(new Runnable() {
			@Override
			public void run() {
				startAnalysis();
			}
		});
	}

	/**
	 * Posted, so a stop queued behind startAnalysis acts on the session that call created.
	 */
	public void stop() {
		post(new Runnable() {

			@Override
			public void run() {
				stopMeasurement(false);
			}
		});
	}

	public void cancel() {
		post(new Runnable() {

			@Override
			public void run() {
				stopMeasurement(true);
			}
		});
	}

	public boolean isStarted() {
		return this.started;
	}

	/**
	 * True from the first failed attempt until an analysis session starts again.
	 */
	public boolean isRetrying() {
		return this.retryCount > 0;
	}

	/**
	 * Reads analysisSession once from the caller's thread and does nothing when there is none.
	 * AnalysisSession itself throws if its stored session does not exist yet.
	 */
	public void addSample(Rating sample) {
		AnalysisSession analysisSession = this.analysisSession;
		if (analysisSession != null) {
			analysisSession.addAlarmEvent(sample);
		}
	}

	/**
	 * TimeOfDay throws IllegalArgumentException for an hour or minute out of range, on the caller's
	 * thread. The alarm is then set on the handler thread, which owns analysisSession.
	 */
	public void setAlarmTime(int hourOfDay, int minute) {
		final TimeOfDay alarmTime = new TimeOfDay(hourOfDay, minute);
		post(new Runnable() {

			@Override
			public void run() {
				MeasurementSession.this.alarmTime = alarmTime;
				updateAlarm();
			}
		});
	}

	public void clearAlarmTime() {
		post(new Runnable() {

			@Override
			public void run() {
				alarmTime = null;
				updateAlarm();
			}
		});
	}

	private void post(Runnable runnable) {
		if (!this.thread.post(runnable)) {
			Logger.error("Failed adding event to MeasurementSession's handler");
		}
	}

	/**
	 * Builds an input controller with a sensor input and a noise input, then wires the listener
	 * and applies the alarm. updateAlarm posts setAlarmTrigger before start posts the input start,
	 * so the trigger is set before the inputs run.
	 */
	private void startAnalysis() {
		Logger.debug("MeasurementSession starting new AnalysisSession");

		if (this.analysisSession != null) {
			throw new IllegalStateException(
					"An Analysis Session is already in progress");
		}

		List<InputSource> inputs = new ArrayList<InputSource>();
		inputs.add(new SensorInput(this.sensor));
		inputs.add(new NoiseInput());
		InputController inputController = new InputController(inputs,
				"normal");

		this.analysisSession = new AnalysisSession(inputController,
				this.storage,
				this.options, this.thread.handler);
		this.analysisSession.setListener(this.analysisListener);

		updateAlarm();

		this.analysisSession.start();
	}

	/**
	 * With a live analysis session, the finish arrives later through onAnalysisFinished. Without
	 * one, for example while a retry is pending, it finishes at once with no error or result,
	 * drops the queued retry and quits the thread.
	 */
	private void stopMeasurement(boolean cancel) {
		Logger.debug("Measurement Session requested to stop");

		if (!this.stopRequested) {
			this.stopRequested = true;

			if (this.analysisSession != null) {

				if (cancel) {

					Logger.debug("MeasurementSession canceling AnalysisSession");

					this.analysisSession.cancel();

				} else {

					Logger.debug("MeasurementSession stopping AnalysisSession");

					this.analysisSession.stop();
				}

			} else {
				notifyFinished(null, null, cancel);
				this.thread.handler.removeCallbacksAndMessages(null);
				this.thread.shutdown();
			}
		}
	}

	/**
	 * Replaces the trigger with a fresh DailyAlarm anchored at the current time with seconds fixed
	 * at 0, or with null when no alarm is set; without an analysis session, the stored time is
	 * applied at the next start.
	 */
	private void updateAlarm() {
		if (this.analysisSession != null) {
			AlarmTrigger alarmTrigger = null;

			if (this.alarmTime != null) {
				double now = (new Date()).getTime() / 1000L;
				alarmTrigger = new DailyAlarm(this.alarmTime.hour,
						this.alarmTime.minute,
						0, now);
			}

			this.analysisSession.setAlarmTrigger(alarmTrigger);
		}
	}

	/**
	 * Resets the retry count, so the back-off starts again at 5 s after any later failure.
	 */
	private void onAnalysisStarted() {
		this.retryCount = 0;
		if (!this.started) {
			Logger.debug("First AnalysisSession started");
			this.started = true;
			notifyStarted();
		} else {
			Logger.debug("AnalysisSession reconnected successfully");
			notifyReconnected();
		}
	}

	private void onAnalysisFinished(DataException error,
			CalendarDate sessionDate,
			boolean canceled) {
		Logger.debug("Analysis Session finished");
		// Cleared first so addSample and updateAlarm see no session while a retry is pending.
		this.analysisSession = null;

		if (this.stopRequested) {
			notifyFinished(error, sessionDate, canceled);
			this.thread.shutdown();

		} else {
			if (error == null) {
				Logger.error("Analysis Session finished gracefully although stop was not called");
			}

			this.retryCount++;

			Logger.debug("Measurement retry attempt: " + this.retryCount);

			// Reconnecting is reported once per run of failures; the count keeps growing and
			// retries go on past 10.
			if (this.retryCount == 1) {
				notifyReconnecting();
			}

			if (this.retryCount == 10) {
				Logger.error("Measurement retrying failed.");
			}

			// exponential back-off up to 10 min.
			long retryIn = Math.min(
					(long) (Math.pow(2, this.retryCount) * 2500), 600000);
			// The delayed start is skipped, and the thread quit, if a stop was requested
			// meanwhile.
			this.thread.postDelayed(new Runnable() {

				@Override
				public void run() {

					if (stopRequested) {
						thread.shutdown();
					} else {
						startAnalysis();
					}
				}
			}, retryIn);
		}
	}

	private void notifyStarted() {
		this.measurementListener.onStarted(this);
	}

	private void notifyReconnecting() {
		this.measurementListener.onReconnecting(this);
	}

	private void notifyReconnected() {
		this.measurementListener.onReconnected(this);
	}

	private void notifyFinished(DataException error, CalendarDate sessionDate,
			boolean canceled) {
		this.measurementListener.onFinished(this, error, sessionDate, canceled);
	}

	private void notifyAlarm() {
		this.measurementListener.onAlarm(this);
	}

	/**
	 * quit discards messages not yet delivered, and later posts return false, which post only
	 * logs.
	 */
	private static class AnalysisThread extends HandlerThread {

		Handler handler;

		public AnalysisThread() {
			super("AnalysisSession");
		}

		public void prepareHandler() {
			this.handler = new Handler(getLooper());
		}

		public void shutdown() {
			this.quit();
		}

		public boolean post(Runnable r) {
			return this.handler.post(r);
		}

		public boolean postDelayed(Runnable r, long delayMillis) {
			return this.handler.postDelayed(r, delayMillis);
		}
	}

	/**
	 * Validates hour and minute when an alarm time is requested.
	 */
	private class TimeOfDay {

		final int hour;
		final int minute;

		public TimeOfDay(int hourOfDay, int minute) {
			if ((hourOfDay < 0) || (hourOfDay > 23)) {
				throw new IllegalArgumentException(
						"Hours should be an integer from 0 to 23.");
			}

			if ((minute < 0) || (minute > 59)) {
				throw new IllegalArgumentException(
						"Minutes should be an integer from 0 to 59.");
			}

			this.hour = hourOfDay;
			this.minute = minute;
		}
	}

	public interface MeasurementListener {
		public void onStarted(MeasurementSession source);

		public void onReconnecting(MeasurementSession source);

		public void onReconnected(MeasurementSession source);

		public void onFinished(MeasurementSession source, DataException error,
				CalendarDate result, boolean canceled);

		public void onAlarm(MeasurementSession source);
	}
}
