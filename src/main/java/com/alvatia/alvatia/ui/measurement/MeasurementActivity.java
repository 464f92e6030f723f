/*
 * Starts a measurement when the screen resumes, then waits for the analysis-finished local
 * broadcast and moves to the main screen, the retry screen or an error dialog. Starting a
 * measurement also arms a 10-second TimeoutHandler; if analysis has not started when it fires, it
 * sets waitingForConnection and cancels the measurement. The receiver reads that flag and the
 * handler's pending flag to tell a timeout or early failure apart from a normal result. The
 * receiver is registered only between onResume and onPause.
 */
package com.alvatia.alvatia.ui.measurement;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;

import com.alvatia.alvatia.AppServices;
import com.alvatia.alvatia.AlvatiaService;
import com.alvatia.alvatia.R;
import com.alvatia.alvatia.alarm.AlarmRegistry;
import com.alvatia.alvatia.ui.BaseFragmentActivity;
import com.alvatia.alvatia.ui.MainActivity;
import com.alvatia.alvatia.ui.wizard.WizardActivity;
import com.alvatia.framework.measurement.MeasurementManager.ErrorType;
import com.alvatia.framework.measurement.Reading;
import com.alvatia.sensor.SensorIdentifier;

public class MeasurementActivity extends BaseFragmentActivity {
	/**
	 * Used with LocalBroadcastManager, so only broadcasts sent inside this app process reach the
	 * receiver.
	 */
	private final static IntentFilter analysisFinishedFilter = new IntentFilter("com.alvatia.alvatia.AlvatiaService.action.ANALYSIS_DID_FINISH");

	private AlertDialog dialog;
	private TimeoutHandler timeoutHandler;
	private boolean waitingForConnection;
	private final BroadcastReceiver analysisReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			ErrorType error = (ErrorType) intent.getSerializableExtra("com.alvatia.framework.measurement.MeasurementManager.extra.ANALYSIS_ERROR");

			// The timeout task clears pending before setting waitingForConnection, so this is true
			// only after the 10 seconds ran out without analysis starting.
			boolean timeoutExpired = !timeoutHandler.pending && waitingForConnection;
			// An error while the timeout is still pending counts as a connection failure: for
			// example, CONNECTION after 3 seconds goes to the retry screen, while the same error
			// after the timeout was cancelled shows the dialog.
			boolean serviceProblem = timeoutHandler.pending && error != ErrorType.NONE;

			if (timeoutExpired || serviceProblem) {
				openRetryConnection();
			} else if (error != ErrorType.NONE) {
				showError(error);
			} else {
				openMainActivity();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.AppTheme_DarkActionBar);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);

		// After recreation the fragment manager restores the chooser fragment, and this tag check
		// keeps a second copy from being added.
		if (getSupportFragmentManager().findFragmentByTag("com.alvatia.alvatia.ui.measurement.AlarmClockChooserFragment.TAG") == null) {
			AlarmClockChooserFragment fragment = new AlarmClockChooserFragment();
			getSupportFragmentManager().beginTransaction().add(R.id.container, fragment, "com.alvatia.alvatia.ui.measurement.AlarmClockChooserFragment.TAG").commit();
		}

		getActionBar().hide();

		// Runs on the thread that created the handler, here the main thread, 10 seconds after
		// startTimeout.
		timeoutHandler = new TimeoutHandler(new Runnable() {
			@Override
			public void run() {
				if (AppServices.getMeasurementManager().isAnalysisStarted()) {
					return;
				}

				waitingForConnection = true;
				AppServices.getMeasurementManager().cancel();
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 1 is every wizard launch from this screen; result code 1 sends the user to
		// the main screen.
		if (requestCode == 1 && resultCode == 1) {
			openMainActivity();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		ErrorType error = AlvatiaService.getAnalysisError();

		// A stored service error takes precedence; the wizard opens only when no sensor has been
		// chosen and the activity is not already finishing.
		if (error != ErrorType.NONE) {
			showError(error);
		} else if (AppServices.getUserSettings().getLastUsedSensor() == null && !isFinishing()) {
			startActivityForResult(new Intent(this, WizardActivity.class), 1);
		} else {
			SensorIdentifier sensor = AppServices.getUserSettings().getLastUsedSensor();
			// Skipping a running measurement keeps a resume from restarting it, and the timeout is
			// armed only together with a fresh start.
			if (sensor != null && !AppServices.getMeasurementManager().isRunning()) {
				int expectedSleepDuration = AppServices.getUserDataStorage().loadPersonalInfo().getSleepTimeGoal();
				Reading preMeasurementMotionStats = new Reading(expectedSleepDuration, 0.0);
				AppServices.getMeasurementManager().start(sensor, preMeasurementMotionStats);
				timeoutHandler.startTimeout();
			}
		}

		// Registered after the start call and unregistered in onPause, so broadcasts that arrive
		// while paused are not delivered.
		LocalBroadcastManager.getInstance(getApplication()).registerReceiver(analysisReceiver, analysisFinishedFilter);
	}

	@Override
	protected void onPause() {
		super.onPause();

		LocalBroadcastManager.getInstance(getApplication()).unregisterReceiver(analysisReceiver);

		// The dialog is dropped on pause; onResume shows it again if the service still reports an
		// error.
		dismissErrorDialog();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean eventConsumed;

		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				eventConsumed = true;
				break;
			default:
				eventConsumed = super.onOptionsItemSelected(item);
		}

		return eventConsumed;
	}

	@Override
	public void onBackPressed() {
		// Before analysis starts, the timeout is cancelled first so its task cannot cancel the
		// measurement again after this screen is gone.
		if (AppServices.getMeasurementManager().isAnalysisStarted()) {
			super.onBackPressed();
		} else {
			timeoutHandler.cancelTimeout();
			AppServices.getMeasurementManager().cancel();

			openMainActivity();
		}
	}

	private void openMainActivity() {
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}

	private void openRetryConnection() {
		startActivity(new Intent(this, RetryConnectionActivity.class));
		finish();
	}

	private void showError(ErrorType error) {
		// Clears any earlier dialog so at most one is shown; with NONE this only dismisses.
		dismissErrorDialog();

		if (error == ErrorType.NONE) {
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.error);
		builder.setCancelable(false);
		// The dialog cannot be cancelled, so OK is its only way out: it refreshes the service,
		// stops alarms and reopens the wizard with request code 1.
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				AlvatiaService.requestRefresh(MeasurementActivity.this);
				AlarmRegistry.getInstance().stop();

				Intent intent = new Intent(MeasurementActivity.this, WizardActivity.class);
				startActivityForResult(intent, 1);
			}
		});

		switch (error) {
			case ANALYSIS:
				builder.setMessage(R.string.measurement_analysis_error_msg);
				break;
			case CONNECTION:
			case INPUT:
				builder.setMessage(R.string.measurement_connection_lost_error_msg);
				break;
			default:
				builder.setMessage(R.string.measurement_default_error_msg);
		}

		dialog = builder.show();
	}

	private void dismissErrorDialog() {
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	// Runs the given task once the timeout elapses without being cancelled.
	private static class TimeoutHandler extends Handler {
		private final Runnable timeoutTask;

		/**
		 * True from startTimeout until the task fires or is cancelled; volatile so reads on other
		 * threads see the latest value.
		 */
		private volatile boolean pending;

		public TimeoutHandler(final Runnable onTimeout) {
			timeoutTask = new Runnable() {
				@Override
				public void run() {
					// Clearing pending before the callback makes the receiver's timeout check hold
					// once the callback has set waitingForConnection.
					cancelTimeout();
					onTimeout.run();
				}
			};
		}

		public void startTimeout() {
			// Removing any earlier post keeps a single timeout queued, so a restart resets the
			// full 10000 ms.
			cancelTimeout();
			pending = true;
			postDelayed(timeoutTask, 10000L);
		}

		public void cancelTimeout() {
			removeCallbacks(timeoutTask);
			pending = false;
		}
	}
}
