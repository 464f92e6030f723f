/*
 * Runs once when the process starts: it first moves stored values from old preference keys to new
 * ones, then sets up logging, analytics, cloud user access data, the alarm registry and a
 * connectivity receiver, and starts the background service. Lifecycle callbacks count started
 * activities to tell when the app goes to the background or returns to the foreground. Going to
 * the background pauses cloud sync error dialogs and flushes analytics. Returning resumes the
 * dialogs, flushes analytics and asks for a cloud sync if one is stale. Both migrations run before
 * any service is initialized.
 */
package com.alvatia.alvatia;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.alvatia.sensoranalytics.SensorAnalyticsReporter;
import com.alvatia.alvatia.alarm.AlarmRegistry;
import com.alvatia.alvatia.alarm.AlarmSettings;
import com.alvatia.alvatia.alarm.AndroidAlarmPlayer;
import com.alvatia.framework.cloud.cloudmanager.CloudUserAccessData;
import com.alvatia.framework.codec.AppInfo;
import com.alvatia.framework.codec.DeviceInfo;
import com.alvatia.framework.codec.LogFacade;
import com.alvatia.framework.codec.Logger;
import com.alvatia.sensor.SensorManager;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.HashSet;
import java.util.Set;

public class AlvatiaApplication extends Application {

	// activity refcount
	private long startedActivityCount = 0;
	/**
	 * Starts true so that launch counts as already in the foreground.
	 */
	private boolean inForeground = true;

	/**
	 * Every connectivity broadcast asks for a cloud sync if the last one is stale; the receiver is
	 * registered near the end of onCreate with a CONNECTIVITY_ACTION filter.
	 */
	private BroadcastReceiverProxy connectivityReceiver = new BroadcastReceiverProxy() {
		@Override
		public void handleReceive(Context context, Intent intent) {
			AppServices.syncCloudIfStale();
		}
	};

	private CloudSyncErrorReceiver cloudSyncErrorReceiver;
	private MixpanelAPI analytics;

	@Override
	public void onCreate() {
		super.onCreate();

		migrateUserPrefs(this);
		migrateCloudPrefs(this);

		com.a.a.d.a(this);
		// These callbacks use cloudSyncErrorReceiver and analytics, which are assigned further down.
		// Activities start only after Application.onCreate returns, so both are set by then.
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			@Override
			public void onActivityStopped(Activity activity) {
				// The count drops even during a configuration change, but the state is not
				// re-evaluated then. During a rotation the count can briefly reach zero, and the
				// recreated activity's start brings it back to 1 while inForeground is still true,
				// so no background and foreground cycle runs.
				startedActivityCount -= 1;
				boolean isChangingConfigurations = activity.isChangingConfigurations();
				if (!isChangingConfigurations) {
					updateForegroundState();
				}
			}

			@Override
			public void onActivityStarted(Activity activity) {
				startedActivityCount += 1;
				updateForegroundState();
			}

			@Override
			public void onActivityDestroyed(Activity activity) {}

			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

			@Override
			public void onActivityResumed(Activity activity) {}

			@Override
			public void onActivityPaused(Activity activity) {}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
		});

		Logger.setPrinter(new CrashReportingLogger(this));

		String deviceId = getDeviceUuid();

		// Kept in a field so the foreground and background transitions can flush it.
		analytics = MixpanelAPI.getInstance(this, "YOUR_MIXPANEL_TOKEN");
		String appBuild = AppInfo.getAppBuild(this);

		// Events logged through LogFacade go to the analytics instance, tagged with this build.
		LogFacade.setSink(new MixpanelAnalyticsSink(analytics, appBuild));
		SensorAnalyticsReporter.initialize(this);

		cloudSyncErrorReceiver = new CloudSyncErrorReceiver(this);

		// Initialize the app services
		AppServices.initialize(this, deviceId);
		ErrorDialogLauncher.initialize(this);

		// Copies the stored cloud user access data from user settings into the cloud manager,
		// which is read back below.
		AppServices.getCloudManager().setUserAccessData(AppServices.getUserSettings().getCloudUserAccessData());

		// Initialize sensor manager
		SensorManager.initialize(this);

		// Set device id
		com.a.a.d.c(deviceId);

		// Set user id and email
		CloudUserAccessData userAccessData = AppServices.getCloudManager().getUserAccessData();
		// Null when no user access data is stored; the identity calls are then skipped.
		if (userAccessData != null) {
			com.a.a.d.d(userAccessData.userId);
			com.a.a.d.e(userAccessData.userEmail);
		}

		// read alarm settings and initialize the alarm registry
		Resources resources = getResources();
		// The alarm is chosen by its clock position. Its snooze length, auto-snooze seconds, time
		// and sound resource are all read for that same id, while the maximum auto-snooze count
		// comes from app resources.
		int alarmId = AppServices.getUserSettings().getAlarmClockPosition();
		int snoozeDuration = AppServices.getUserSettings().getSnoozeDuration(alarmId);
		int autoSnooze = AppServices.getUserSettings().getAlarmDurationInSeconds(alarmId);
		int autoSnoozeCount = resources.getInteger(R.integer.alarm_max_auto_snooze_count);

		AlarmRegistry.init(this,
				AppServices.getUserSettings().getAlarmTime(alarmId),
				new AlarmSettings(snoozeDuration, autoSnooze, autoSnoozeCount),
				new AndroidAlarmPlayer(this, AppServices.getUserSettings().getAlarmRawResId(alarmId)));

		// Register broadcast receiver that triggers a cloud sync on connectivity changes
		connectivityReceiver.register(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

		// Start the background service
		startService(new Intent(this, AlvatiaService.class));

		// Log a fresh install event
		boolean isFreshInstall = AppServices.getUserSettings().isFreshAppInstall();
		// Logged through the sink set up above, so this must stay after LogFacade.setSink.
		if (isFreshInstall) {
			LogFacade.logEvent("Fresh install");
		}
	}

	private String getDeviceUuid() {
		// The device id in string form, passed to AppServices and to the identity call.
		return DeviceInfo.getDeviceId(this).toString();
	}

	private void updateForegroundState() {
		// A negative count means a stop arrived without a matching start.
		if (startedActivityCount < 0) {
			throw new IllegalStateException("started activity count can't be negative");
		}
		// Reaching zero started activities sets inForeground false and runs onEnterBackground. The
		// first start after that sets it true and runs onEnterForeground once, not once per
		// activity. Because the flag starts true, the first start at launch does not run
		// onEnterForeground.
		if (startedActivityCount == 0) {
			inForeground = false;
			onEnterBackground();
		}
		else if (!inForeground) {
			inForeground = true;
			onEnterForeground();
		}
	}

	private void onEnterBackground() {
		cloudSyncErrorReceiver.pauseErrorDialogs();
		analytics.flush();
	}

	private void onEnterForeground() {
		cloudSyncErrorReceiver.resumeErrorDialogs();
		analytics.flush();
		// Returning to the foreground can start a sync, just as a connectivity change can.
		AppServices.syncCloudIfStale();
	}

	/**
	 * Moves the sync times from the cloud manager preferences to the user preferences.
	 */
	public static void migrateCloudPrefs(Context context) {
		// Each value is copied only if its old key exists, and then both old keys are removed
		// regardless. Running this again finds nothing to copy, so it is harmless. commit writes
		// synchronously, so the values are stored before onCreate goes on.
		SharedPreferences cloudPrefs = context.getSharedPreferences("com.alvatia.framework.cloud.cloudmanager.CloudManagerSharedPrefs", Context.MODE_PRIVATE);
		SharedPreferences userPreferences = context.getSharedPreferences("com.alvatia.alvatia.User", Context.MODE_PRIVATE);

		if (cloudPrefs.contains("com.alvatia.framework.cloud.cloudmanager.CloudManagerSharedPrefs.key.LAST_SYNC_TIME")) {
			long lastSync = cloudPrefs.getLong("com.alvatia.framework.cloud.cloudmanager.CloudManagerSharedPrefs.key.LAST_SYNC_TIME", 0);
			userPreferences.edit().putLong("com.alvatia.alvatia.model.User.key.LAST_SYNC_TIME", lastSync).commit();
		}

		if (cloudPrefs.contains("com.alvatia.framework.cloud.cloudmanager.CloudManagerSharedPrefs.key.LATEST_SLEEPS_UPDATED_TIME")) {
			// The "0" default is never used, because the key's presence was checked just above.
			String latestSleepsUpdatedTime = cloudPrefs.getString("com.alvatia.framework.cloud.cloudmanager.CloudManagerSharedPrefs.key.LATEST_SLEEPS_UPDATED_TIME",
					"0");
			userPreferences.edit().putString("com.alvatia.alvatia.model.User.key.LATEST_SLEEPS_UPDATED_TIME", latestSleepsUpdatedTime).commit();
		}

		cloudPrefs.edit()
				.remove("com.alvatia.framework.cloud.cloudmanager.CloudManagerSharedPrefs.key.LAST_SYNC_TIME")
				.remove("com.alvatia.framework.cloud.cloudmanager.CloudManagerSharedPrefs.key.LATEST_SLEEPS_UPDATED_TIME")
				.commit();
	}

	/**
	 * Moves the sleep goal and tip audiences from the user preferences into the user data storage
	 * preferences. If either is moved, IS_PERSONAL_INFO_UPLOADED is set to false. The old keys,
	 * including FIRST_TIME_USER_AUDIENCES_ACCESSED, which is dropped without a copy, are then
	 * removed.
	 */
	public static void migrateUserPrefs(Context context) {
		SharedPreferences userPreferences = context.getSharedPreferences("com.alvatia.alvatia.User", Context.MODE_PRIVATE);
		SharedPreferences userDataStorage = context.getSharedPreferences("com.alvatia.framework.user.UserDataStorage", Context.MODE_PRIVATE);

		boolean newUserDataAvailable = false;

		if (userPreferences.contains("com.alvatia.alvatia.model.User.key.SLEEP_TIME_GOAL_SECONDS")) {
			int sleepTimeGoal = userPreferences.getInt("com.alvatia.alvatia.model.User.key.SLEEP_TIME_GOAL_SECONDS", 0);
			userDataStorage.edit().putInt("com.alvatia.framework.user.UserDataStorage.key.SLEEP_TIME_GOAL", sleepTimeGoal).commit();
			newUserDataAvailable = true;
		}

		if (userPreferences.contains("com.alvatia.alvatia.model.User.key.TIP_AUDIENCES")) {

			// The set read here is passed straight to the new key.
			Set<String> audiences = userPreferences.getStringSet("com.alvatia.alvatia.model.User.key.TIP_AUDIENCES", new HashSet<String>());
			userDataStorage.edit().putStringSet("com.alvatia.framework.user.UserDataStorage.key.TIP_AUDIENCES", audiences).commit();
			newUserDataAvailable = true;
		}

		if (newUserDataAvailable) {
			userDataStorage.edit().putBoolean("com.alvatia.framework.user.UserDataStorage.key.IS_PERSONAL_INFO_UPLOADED", false).commit();
		}

		userPreferences.edit()
				.remove("com.alvatia.alvatia.model.User.key.SLEEP_TIME_GOAL_SECONDS")
				.remove("com.alvatia.alvatia.model.User.key.TIP_AUDIENCES")
				.remove("com.alvatia.alvatia.model.User.key.FIRST_TIME_USER_AUDIENCES_ACCESSED")
				.commit();
	}
}
