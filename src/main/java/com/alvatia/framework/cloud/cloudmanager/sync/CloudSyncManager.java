/*
 * Runs one cloud synchronization at a time. startSync builds a profile sync task and a
 * tips-and-sleep sync task, puts them in a list with the profile task first, hands the list to
 * ChainedTask.chain, and subscribes to the chain's last emission. The volatile running flag makes
 * later starts return early; both the success and the error handler clear it before calling the
 * callback's onFinished with the tips task's last-updated marker. needsSync reports pending work
 * from the profile store's uploaded flag and the stored fragment count.
 */
package com.alvatia.framework.cloud.cloudmanager.sync;

import android.content.Context;

import com.alvatia.framework.codec.Logger;
import com.alvatia.framework.cloud.CloudTask;
import com.alvatia.framework.cloud.cloudapi.CloudApi;
import com.alvatia.framework.cloud.cloudmanager.CloudTaskException;
import com.alvatia.framework.cloud.cloudmanager.CloudUserAccessData;
import com.alvatia.framework.cloud.cloudmanager.SyncSettings;
import com.alvatia.framework.cloud.cloudmanager.tasks.ChainedTask;
import com.alvatia.framework.storage.SessionStorage;
import com.alvatia.framework.storage.StorageAccessException;
import com.alvatia.framework.tips.TipStorage;
import com.alvatia.framework.user.UserDataStorage;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Action1;

public class CloudSyncManager {

    private final Context context;

    private final CloudApi api;

    private final SessionStorage sleepStore;

    private final TipStorage tipStore;

    private final UserDataStorage profileStore;

    /**
     * Set by startSync and cleared by both result handlers. It is volatile so isRunning on another
     * thread sees the latest value.
     */
    private volatile boolean running;

    public CloudSyncManager(Context context, CloudApi api, SessionStorage sleepStore, TipStorage tipStore,
            UserDataStorage profileStore) {
        // The context is stored without a check and is only handed on to TipsAndSleepSyncTask.
        this.context = context;
        this.api = Preconditions.checkNotNull(api);
        this.sleepStore = Preconditions.checkNotNull(sleepStore);
        this.tipStore = Preconditions.checkNotNull(tipStore);
        this.profileStore = Preconditions.checkNotNull(profileStore);
    }

    /**
     * True when personal info has not been uploaded yet, or when at least one fragment is stored.
     * Fragments are the sessions TipsAndSleepSyncTask still uploads. Storage errors propagate to
     * the caller.
     */
    public boolean needsSync() throws StorageAccessException {
        return (!this.profileStore.isPersonalInfoUploaded()) ||
        (this.sleepStore.getFragments().size() > 0);
    }

    public boolean isRunning() {
        return this.running;
    }

    /**
     * A null accessData throws before any state changes. A call made while a sync is running
     * returns without touching the callback. The settings and callback arguments must be non-null,
     * since both are dereferenced.
     */
    public void startSync(CloudUserAccessData accessData, SyncSettings settings, final SyncCallback callback) {
        if (accessData == null) {
            throw new IllegalArgumentException("Cloud user access data cannot be null");
        }

        if (this.running) {
            return;
        }
        this.running = true;

        // onStarted is called synchronously, before any task is built.
        callback.onStarted();

        final TipsAndSleepSyncTask tipsAndSleep = new TipsAndSleepSyncTask(this.context, accessData, this.api,
        this.sleepStore,
                this.tipStore, settings.lastSyncTime);
        final UserProfileSyncTask profileSync = new UserProfileSyncTask(this.profileStore, accessData, this.api);

        // The list order puts the profile step ahead of the tips-and-sleep step.
        List<CloudTask<Void>> tasks = new ArrayList<CloudTask<Void>>();
        tasks.add(profileSync.run());
        tasks.add(tipsAndSleep.run());

        // The upload step emits once per uploaded night; the sync ends with the last one.
        ChainedTask.chain(tasks).execute().last().subscribe(new Action1() {
            @Override
            public void call(Object o) {
                onSuccess((Void) o);
            }

            // The marker may be newer than settings.lastSyncTime if the fetch stored sessions with
            // later updated stamps.
            public void onSuccess(Void result) {
                CloudSyncManager.this.running = false;
                callback.onFinished(tipsAndSleep.getLastUpdated(), null);
            }
        }, new Action1() {
            @Override
            public void call(Object o) {
                onError((Throwable) o);
            }

            public void onError(Throwable t) {
                // Any error that is not a CloudTaskException keeps code 0 and is always logged.
                int code = 0;
                if ((t instanceof CloudTaskException)) {
                    code = ((CloudTaskException) t).errorCode;
                }

                // Error codes 100 and 106 are not logged.
                if (((!(t instanceof CloudTaskException)) || ((code != 100) && (code != 106)))) {
                    Logger.error("Cloud synchronization failed", t);
                }

                // The flag is cleared before onFinished, so the callback itself may start a new
                // sync.
                CloudSyncManager.this.running = false;

                // The marker is reported on failure too. It has advanced if the fetch step
                // finished before a later step failed.
                callback.onFinished(tipsAndSleep.getLastUpdated(), t);
            }
        });
    }

    public static abstract interface SyncCallback {
        public abstract void onStarted();

        public abstract void onFinished(String lastUpdated, Throwable error);
    }
}
