/*
 * Builds the app-wide storages, measurement manager, tips manager, cloud manager and user settings
 * once, and exposes them through static getters that read a single shared instance. Construction
 * wires them in dependency order: the session and tip storages feed the managers, and the cloud
 * manager uses all three storages. A receiver records the outcome of each cloud sync in the user
 * settings, and syncCloudIfStale uses that recorded time to decide whether a new sync is due.
 * Every getter and helper dereferences the instance, so initialize must run first or they throw
 * NullPointerException.
 */
package com.alvatia.alvatia;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.alvatia.alvatia.model.UserSettings;
import com.alvatia.framework.cloud.cloudapi.CloudApiClient;
import com.alvatia.framework.cloud.cloudmanager.CloudManager;
import com.alvatia.framework.cloud.cloudmanager.SyncSettings;
import com.alvatia.framework.codec.Logger;
import com.alvatia.framework.measurement.MeasurementManager;
import com.alvatia.framework.storage.SessionStorage;
import com.alvatia.framework.storage.StorageAccessException;
import com.alvatia.framework.tips.TipAudience;
import com.alvatia.framework.tips.TipStorage;
import com.alvatia.framework.tips.TipStorageException;
import com.alvatia.framework.tips.TipsManager;
import com.alvatia.framework.user.PersonalInfo;
import com.alvatia.framework.user.UserDataStorage;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton holder for the app-wide services.
 *
 * initialize() must be called before the services are used.
 */
public class AppServices {

    private static AppServices instance;

    private final SessionStorage dataStore;

    private final MeasurementManager measurementManager;

    private final TipsManager tipsManager;

    private final TipStorage tipStorage;

    private final UserDataStorage userDataStorage;

    private final CloudManager cloudManager;

    private final UserSettings userSettings;

    /**
     * Kept in seconds; syncCloudIfStale multiplies it by 1000 to compare with milliseconds.
     */
    private final int cloudSyncIntervalSeconds;

    /**
     * A sync that reports an error stores 0 as the last sync time, which makes the next
     * syncCloudIfStale call sync again; a success stores the current time in milliseconds.
     */
    private BroadcastReceiverProxy cloudSyncReceiver = new BroadcastReceiverProxy() {
        @Override
        public void handleReceive(Context context, Intent intent) {
            long lastUpdateTime;
            if (intent.hasExtra("com.alvatia.framework.cloud.cloudmanager.CloudManager.extra.SYNC_ERROR")) {
                lastUpdateTime = 0;
            } else {
                lastUpdateTime = System.currentTimeMillis();
            }
            instance.userSettings.setLastSyncTime(lastUpdateTime);

            // Saved after every sync, failed or not, and handed back to the next SyncSettings by
            // syncCloud.
            String latestUpdatedTime = intent.getStringExtra("com.alvatia.framework.cloud.cloudmanager.CloudManager.extra.LATEST_UPDATED_TIME");
            instance.userSettings.setLatestSleepsUpdatedTime(latestUpdatedTime);
        }
    };

    /**
     * Later calls are ignored even with another context or device id; synchronized so concurrent
     * first calls build only one instance.
     */
    public static synchronized void initialize(Context context, String deviceId) {
        if (instance == null) {
            instance = new AppServices(context, deviceId);
        }
    }

    /**
     * Order matters: tipsManager must exist before createDefaultSleepGoal reads it, and each
     * storage must exist before the managers that take it. A minutes resource value of 15 becomes
     * an interval of 900 seconds.
     */
    private AppServices(final Context context, String deviceId) {
        // Cloud sync settings
        // Convert minutes to seconds for easier calculation
        cloudSyncIntervalSeconds = context.getResources().getInteger(R.integer.smallest_time_gap_between_cloud_syncs_in_minutes) * 60;
        // Local session storage
        dataStore = new SessionStorage(context);
        // Local storage for tips
        tipStorage = new TipStorage(context);
        // Measurement manager backed by the local session storage
        measurementManager = new MeasurementManager(context, dataStore);
        // Storage for audiences and tips themselves
        tipsManager = new TipsManager(context, tipStorage);
        // Creating default sleep goal
        final PersonalInfo defaultSleepGoal = createDefaultSleepGoal(context);
        // Local storage for personal info
        userDataStorage = new UserDataStorage(context, defaultSleepGoal) {
            @Override
            public void savePersonalInfo(PersonalInfo personalInfo) {
                // The broadcast follows the save, so receivers that reload personal info see the
                // new values; it is sent on every save through this storage.
                super.savePersonalInfo(personalInfo);
                // Notify interested components about the personal info change
                Intent personalInfoChangedIntent = new Intent("com.alvatia.alvatia.AlvatiaContext.action.PERSONAL_INFO_CHANGED");
                context.sendBroadcast(personalInfoChangedIntent);
            }
        };
        // Network connection to cloud
        CloudApiClient cloudApiClient = new CloudApiClient(deviceId, context);
        // Cloud manager using the API client and the local storages
        cloudManager = new CloudManager(context, cloudApiClient, dataStore, tipStorage, userDataStorage);
        // User settings, including cloud sync state
        userSettings = new UserSettings(context);
        //Cloud sync receiver to record sync results
        IntentFilter syncFilter = new IntentFilter("com.alvatia.framework.cloud.cloudmanager.CloudManager.action.CLOUD_SYNC_FINISHED");
        // Registered globally on the given context, so every sync result broadcast by the cloud
        // manager is recorded.
        cloudSyncReceiver.register(context, syncFilter);
    }

    /**
     * Builds the fallback personal info: the goal resource in minutes times 60, e.g. 480 becomes
     * 28800 seconds, and only the first known tip audience, or none when the list is empty or
     * cannot be read.
     */
    private PersonalInfo createDefaultSleepGoal(Context context) {
        // Converting minutes to seconds for easier calculation
        int defaultGoal = context.getResources().getInteger(R.integer.default_sleep_time_goal_in_minutes) * 60;
        List<String> defaultAudiences = new  ArrayList<String>();
        try {
            List<TipAudience> audiences = tipsManager.getTipAudiences();
            if (!audiences.isEmpty()) {
                defaultAudiences.add(audiences.get(0).getAudienceId());
            }
        } catch (TipStorageException e) {
            Logger.error("Exception thrown while getting tip audiences", e);
        }

        PersonalInfo defaultSleepGoal = new PersonalInfo();
        defaultSleepGoal.setSleepTimeGoal(defaultGoal);
        defaultSleepGoal.setTipAudiences(defaultAudiences);
        return defaultSleepGoal;
    }

    public static MeasurementManager getMeasurementManager() {
        return instance.measurementManager;
    }

    public static TipsManager getTipsManager() {
        return instance.tipsManager;
    }

    public static CloudManager getCloudManager() {
        return instance.cloudManager;
    }

    public static UserDataStorage getUserDataStorage() {
        return instance.userDataStorage;
    }

    public static UserSettings getUserSettings() {
        return instance.userSettings;
    }

    /**
     * Resets the sync state so the next syncCloudIfStale call will sync; each storage clear has
     * its own try, so a tip storage failure does not skip clearing the sessions.
     */
    public static synchronized void clearUserData() {
        instance.cloudManager.clearUserAccessData();
        instance.userSettings.setCloudUserAccessData(null);
        instance.userSettings.setLastSyncTime(0);
        instance.userSettings.setLatestSleepsUpdatedTime("0");
        instance.userDataStorage.resavePersonalInfo();
        try {
            instance.tipStorage.removeAllTipsSavedForDays();
        } catch (TipStorageException e) {
            Logger.error(e);
        }
        try {
            instance.dataStore.clear();
        } catch (StorageAccessException e) {
            Logger.error(e);
        }
    }

    public static void syncCloud() {
        String latestUpdatedTime = instance.userSettings.getLatestSleepsUpdatedTime();
        getCloudManager().startSync(new SyncSettings(latestUpdatedTime));
    }

    /**
     * Syncs when the gap is not positive, such as after the clock moves back, or exceeds the
     * interval; e.g. with 900 s a sync 1,000,000 ms ago triggers one and 600,000 ms ago does not,
     * and a stored 0 makes the gap the whole current time in milliseconds.
     */
    public static void syncCloudIfStale() {
        long lastUpdateTime = instance.userSettings.getLastSyncTime();
        // Milliseconds vs. Seconds
        long timeFromLastUpdateToNowInMillis = (System.currentTimeMillis() - lastUpdateTime);
        if (timeFromLastUpdateToNowInMillis <= 0 || timeFromLastUpdateToNowInMillis > (instance.cloudSyncIntervalSeconds * 1000)) {
            syncCloud();
        }
    }
}
