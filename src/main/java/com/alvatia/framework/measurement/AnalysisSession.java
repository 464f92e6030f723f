/*
 * Runs one recording from input start to stored result. Public calls post their work to the given
 * handler. The input controller's callbacks drive the rest: beginSession creates the stored
 * session and both analyses, onSample analyzes and stores each frame and checks the alarm, and
 * onSessionEnded either deletes the data (after cancel) or finishes it, saves a status code and
 * runs the post-session analysis. Failures along the way are kept in one error field and stop the
 * inputs, so the input's finish callback still closes the session. The listener hears start, alarm
 * and finish.
 */
package com.alvatia.framework.measurement;

import android.os.Handler;

import com.alvatia.encoding.EncodedData;
import com.alvatia.framework.analysis.AlarmTriggerException;
import com.alvatia.framework.analysis.AlarmTriggerSettings;
import com.alvatia.framework.analysis.AnalysisFactory;
import com.alvatia.framework.analysis.AnalysisResult;
import com.alvatia.framework.analysis.FrameworkException;
import com.alvatia.framework.analysis.SleepAnalysisException;
import com.alvatia.framework.analysis.SleepSettings;
import com.alvatia.framework.analysis.StreamingAnalysisConfig;
import com.alvatia.framework.analysis.StreamingAnalysisException;
import com.alvatia.framework.analysis.StreamingAnalyzer;
import com.alvatia.framework.codec.CalendarDate;
import com.alvatia.framework.codec.Logger;
import com.alvatia.framework.data.DataException;
import com.alvatia.framework.data.ErrorCode;
import com.alvatia.framework.data.HasStartTime;
import com.alvatia.framework.data.Sample;
import com.alvatia.framework.data.Track;
import com.alvatia.framework.input.InputController;
import com.alvatia.framework.input.InputException;
import com.alvatia.framework.storage.SessionStorage;
import com.alvatia.framework.storage.StorageAccessException;
import com.alvatia.framework.storage.StorageException;
import com.alvatia.framework.storage.StorageStateException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

class AnalysisSession {

	/**
	 * Supplies, through getValue(), the duration used for the post-session sleep analysis.
	 */
	private final Reading options;
	private final Handler handler;
	private final SessionStorage storage;
	private final InputController inputSource;
	private final AnalysisFactory analysisFactory;

	/**
	 * Created in beginSession; null before that, after release, or when its creation failed.
	 */
	private StreamingAnalyzer sessionAnalysis;
	/**
	 * Changed only by the posted runnable in setAlarmTrigger; null means no alarm, which
	 * nextAlarmTime turns into Double.MAX_VALUE.
	 */
	private AlarmTrigger alarmTrigger;
	/**
	 * Latches after the first trigger so the listener hears one alarm per trigger setting;
	 * setAlarmTrigger resets it.
	 */
	private boolean alarmTriggered;
	private com.alvatia.framework.analysis.AlarmTrigger alarmTriggerAnalysis = null;

	/**
	 * Set by createSession; whether it exists decides if onSessionEnded finishes or deletes
	 * anything.
	 */
	private HasStartTime session = null;
	/**
	 * Wall-clock seconds with a millisecond fraction, e.g. 1500 ms since the epoch gives 1.5; also
	 * seeds the alarm trigger analysis.
	 */
	private double sessionStartTime = 0.0;
	private CalendarDate analysisResult = null;

	private Listener listener = null;

	/**
	 * Usually the first failure wins, but an input error passed to onSessionEnded replaces
	 * whatever was recorded; saveSessionStatus and the listener read it.
	 */
	private DataException error = null;

	private volatile boolean started = false;
	/**
	 * Set only by cancel; makes onSessionEnded delete the stored session instead of finishing it.
	 */
	private volatile boolean stopRequested = false;
	private volatile boolean canceled = false;

	private final InputController.Listener sessionCallback = new InputController.Listener() {

		@Override
		public void onStarted(InputController source) {
			beginSession();
		}

		@Override
		public void onResult(InputController source, EncodedData frame) {
			onSample(frame);
		}

		@Override
		public void onFinished(InputController source, InputException error) {
			onSessionEnded(error);
		}
	};

	/**
	 * Registers the input callback at once, so the input controller reports to this session as
	 * soon as it starts.
	 */
	public AnalysisSession(InputController inputSource, SessionStorage storage,
			Reading options, Handler handler) {

		this.handler = handler;
		this.storage = storage;
		this.inputSource = inputSource;
		this.inputSource.setListener(this.sessionCallback);

		this.analysisFactory = new AnalysisFactory();
		this.options = options;
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	/**
	 * Allowed once only; the input start itself runs later, on the handler thread.
	 */
	public void start() {
		if (this.started) {
			throw new IllegalStateException("Analysis Session already started");
		}

		this.started = true;

		post(new Runnable() {
			@Override
			public void run() {
				startInputs();
			}
		});
	}

	/**
	 * Only asks the inputs to stop; the session is closed when the input controller reports
	 * onFinished.
	 */
	public void stop() {
		if (!this.started) {
			throw new IllegalStateException("Analysis Session not started");
		}

		post(new Runnable() {

			@Override
			public void run() {
				stopInputs();
			}
		});
	}

	/**
	 * The flag is set before stop, so onSessionEnded, reached through the input finish, sees it
	 * and deletes the data.
	 */
	public void cancel() {
		this.stopRequested = true;
		stop();
	}

	/**
	 * The session check runs on the caller's thread, so a rating given before beginSession fails
	 * at once with IllegalStateException; only the write is posted.
	 */
	public void addAlarmEvent(final Rating sample) {
		// prevent adding event before a session exists
		if (this.session == null) {
			throw new IllegalStateException("Attempted to add alarm event before a session was available");
		}

		post(new Runnable() {

			@Override
			public void run() {
				try {
					// Stored as a one-sample track; a storage-state failure is only logged, while
					// any other storage failure ends the recording.
					storeEvent("alarm_event", sample,
							"float32");

				} catch (StorageStateException e) {
					Logger.error("Illegal state for adding an alarm event", e);
				} catch (StorageException e) {
					error = e;
					stopInputs();
				}
			}
		});
	}

	/**
	 * Posted so the trigger changes in order with other queued work; passing null disables the
	 * alarm.
	 */
	public void setAlarmTrigger(final AlarmTrigger alarmTrigger) {
		post(new Runnable() {

			@Override
			public void run() {
				AnalysisSession.this.alarmTrigger = alarmTrigger;
				AnalysisSession.this.alarmTriggered = false;
			}

		});
	}

	/**
	 * Handler.post returns false when the looper is quitting; the runnable is then dropped and
	 * only logged.
	 */
	private void post(Runnable runnable) {
		if (!this.handler.post(runnable)) {
			Logger.error("Failed adding event to AnalysisSession's handler");
		}
	}

	private void startInputs() {
		this.inputSource.start();
	}

	private void stopInputs() {
		this.inputSource.stop();
	}

	/**
	 * Order matters: createAlarmAnalysis needs the sessionStartTime that createSession sets. Any
	 * DataException records the error and stops the inputs, which later leads to onSessionEnded;
	 * notifyStarted runs only if all three creations succeed.
	 */
	private void beginSession() {

		try {
			createSession();
			createAnalysis();
			createAlarmAnalysis();
			notifyStarted();

		} catch (DataException e) {
			this.error = e;
			stopInputs();
		}
	}

	private void onSample(EncodedData frame) {
		try {
			// Example: samplesPerFrame 10, frameCount 90 and frameLength 0.5 give (10 + 90) × 0.5
			// = 50.0, which checkAlarm receives as the current time.
			double endTime = (frame.getSamplesPerFrame() + frame.getFrameCount())
					* frame.getFrameLength();

			AnalysisResult result = analyzeSample(frame);

			// Skipped when creating the alarm analysis failed.
			if (hasAlarmAnalysis()) {
				checkAlarm(result, endTime);
			}

		} catch (DataException e) {
			this.error = e;
			stopInputs();
		}
	}

	private void onSessionEnded(InputException error) {

		if (error != null) {
			this.error = error;
		}

		// Without a session nothing was stored, so only the listener is told.
		if (this.session != null) {
			try {
				if (this.stopRequested) {
					stopSession();
				} else {
					finishSession();
				}

			} catch (DataException e) {
				// Keeps the earlier failure as the reported cause.
				if (this.error == null) {
					this.error = e;
				}
			}

			// Released only after finishing, because finishSession still uses the streaming
			// analyzer.
			releaseAnalyses();
		}

		notifyEnded();
	}

	/**
	 * Throws IllegalStateException, which beginSession does not catch, when a session already
	 * exists or storage returns null.
	 */
	private void createSession() throws StorageException {
		if (this.session != null) {
			throw new IllegalStateException("Session already exists");
		}

		sessionStartTime = System.currentTimeMillis() / 1000.0;

		this.session = this.storage.startSession(sessionStartTime);

		if (this.session == null) {
			throw new IllegalStateException("Null was returned for session");
		}

	}

	/**
	 * Built from the input controller's frame length and item descriptors, so the analyzer expects
	 * the format the inputs produce.
	 */
	private void createAnalysis() throws StreamingAnalysisException {
		StreamingAnalysisConfig config = new StreamingAnalysisConfig(
				inputSource.getFrameLength(), inputSource.getItemDescriptors());

		sessionAnalysis = analysisFactory.createStreamingAnalyzer(config);
	}

	private void createAlarmAnalysis() throws AlarmTriggerException {
		AlarmTriggerSettings settings = new AlarmTriggerSettings(
				sessionStartTime);

		alarmTriggerAnalysis = analysisFactory.createAlarmTrigger(settings);
	}

	private void releaseAnalyses() {
		releaseSessionAnalysis();
		releaseAlarmAnalysis();
	}

	private void releaseSessionAnalysis() {
		if (sessionAnalysis != null) {
			sessionAnalysis.dispose();
			sessionAnalysis = null;
		}
	}

	private void releaseAlarmAnalysis() {
		if (alarmTriggerAnalysis != null) {
			alarmTriggerAnalysis.dispose();
			alarmTriggerAnalysis = null;
		}
	}

	/**
	 * Analyzes first, then stores the raw frame, then appends the derived tracks; if a storage
	 * step throws, the later steps for that frame do not run.
	 */
	private AnalysisResult analyzeSample(EncodedData frame)
			throws StreamingAnalysisException, StorageException {

		if (this.session == null) {
			throw new IllegalStateException("Session has not been set");
		}

		AnalysisResult result = this.sessionAnalysis.analyze(frame,
				this.session);

		this.storage.writeTrackData(frame, this.session);
		this.storage.appendFragments(result.getTracks(), this.session);

		return result;
	}

	/**
	 * Called at a normal end; takes the last tracks the streaming analyzer still holds and appends
	 * them to storage.
	 */
	private void finishAnalysis() throws StreamingAnalysisException,
			StorageException {

		if (this.session == null) {
			throw new IllegalStateException("Session has not been set");
		}

		AnalysisResult result = this.sessionAnalysis
				.finalizeAnalysis(this.session);

		this.storage.appendFragments(result.getTracks(), this.session);
	}

	/**
	 * The division is on longs, so the time is cut to whole seconds before widening, e.g. 1700 ms
	 * gives 1.0.
	 */
	private double nextAlarmTime() {
		double nextAlarmTime;

		if (this.alarmTrigger == null) {
			nextAlarmTime = Double.MAX_VALUE;
		} else {
			double currentTime = new Date().getTime() / 1000L;
			nextAlarmTime = this.alarmTrigger.nextTrigger(currentTime);
		}

		return nextAlarmTime;
	}

	private boolean hasAlarmAnalysis() {
		return this.alarmTriggerAnalysis != null;
	}

	/**
	 * Does nothing once triggered. Otherwise it passes the frame result, its time and the
	 * trigger's next alarm value to the alarm analysis; on a true result it notifies first, then
	 * latches.
	 */
	private void checkAlarm(AnalysisResult result, double currentTime)
			throws AlarmTriggerException {
		if (this.alarmTriggerAnalysis == null) {
			throw new IllegalStateException(
					"Alarm Trigger Analysis does not exist");
		}

		if (!alarmTriggered) {
			double nextAlarmTime = nextAlarmTime();

			boolean triggered = this.alarmTriggerAnalysis.appendSamples(result,
					currentTime, nextAlarmTime);

			if (triggered) {
				notifyAlarm();
				alarmTriggered = true;
			}
		}
	}

	/**
	 * Wraps one sample in a track named eventId with type typeId and appends it to the current
	 * session.
	 */
	private void storeEvent(String eventId, Sample sample, String typeId)
			throws StorageException {
		List<Sample> eventData = new ArrayList<Sample>();
		eventData.add(sample);

		Track event = new Track(eventId, eventData, typeId);

		storage.appendFragment(event, this.session);
	}

	/**
	 * canceled is reported to the listener; the stored session data is deleted.
	 */
	private void stopSession() throws StorageException {
		this.canceled = true;
		this.storage.deleteSession(this.session);
	}

	/**
	 * An error from finishAnalysis is recorded rather than thrown, so the session status is still
	 * saved. Without a streaming analyzer (its creation failed) nothing is finished and the
	 * creation error stays recorded. The post-session analysis runs only if finishing succeeded.
	 * Errors from saving or analysis propagate to onSessionEnded.
	 */
	private void finishSession() throws StorageException,
			SleepAnalysisException, NoSessionDataException {

		boolean success = false;

		try {
			if (this.sessionAnalysis != null) {
				finishAnalysis();
				success = true;
			}

		} catch (DataException error) {
			this.error = error;
		}

		saveSessionStatus(this.session);

		if (success) {
			startAnalysis();
		}
	}

	/**
	 * InputException is checked before FrameworkException, any other error gives ERROR_OTHER and
	 * no error gives NO_ERROR; the code is written for this.session.
	 */
	private void saveSessionStatus(HasStartTime session)
			throws StorageException {

		ErrorCode errorCode = ErrorCode.NO_ERROR;

		if (this.error != null) {
			if (this.error instanceof InputException) {
				errorCode = ErrorCode.INPUT_FAILED;
			} else if (this.error instanceof FrameworkException) {
				errorCode = ErrorCode.ANALYSIS_FAILED;
			} else {
				errorCode = ErrorCode.ERROR_OTHER;
			}
		}

		this.storage.setSessionMetadata(this.session, errorCode);
	}

	/**
	 * Reads the stored session back through a SessionAnalyzer with settings built from options;
	 * its result is the date the listener receives.
	 */
	private void startAnalysis() throws StorageAccessException,
			SleepAnalysisException, NoSessionDataException {

		if (this.session == null) {
			throw new IllegalStateException("session has not been set");
		}

		float duration = this.options.getValue();
		SleepSettings settings = new SleepSettings(duration);

		SessionAnalyzer analyzer = new SessionAnalyzer(this.storage);
		this.analysisResult = analyzer.analyze(this.session, settings);
	}

	/**
	 * The listener must be set before start, since the notify methods call it without a null
	 * check.
	 */
	private void notifyStarted() {
		this.listener.onStarted(this);
	}

	private void notifyEnded() {
		this.listener.onFinished(this, this.error, this.analysisResult,
				this.canceled);
	}

	private void notifyAlarm() {
		this.listener.onSmartAlarm(this);
	}

	/**
	 * onFinished receives the recorded error, the post-session result (null unless that analysis
	 * ran) and whether cancel deleted the data.
	 */
	public interface Listener {
		public void onStarted(AnalysisSession source);

		public void onFinished(AnalysisSession source, DataException error,
				CalendarDate result, boolean canceled);

		public void onSmartAlarm(AnalysisSession source);
	}
}
