/*
 * Synchronizes sleep data in two chained steps. The first step fetches sessions changed since the
 * lastUpdated marker, stores those whose date is not stored locally together with their tip
 * selections, and moves the marker to the newest updated stamp. The second step uploads every
 * stored fragment and deletes each fragment when its upload emits. The lastUpdated field is
 * shared: the fetch reads it when its source is built, saveSleepSessions writes it, and
 * CloudSyncManager reads it afterwards. Upload progress is the average of the per-session build
 * tasks' progress.
 */
package com.alvatia.framework.cloud.cloudmanager.sync;

import android.content.Context;
import android.util.Pair;

import com.alvatia.framework.ResourceIds;
import com.alvatia.framework.cloud.CloudOperation;
import com.alvatia.framework.cloud.CloudTask;
import com.alvatia.framework.cloud.cloudapi.CloudApi;
import com.alvatia.framework.cloud.cloudmanager.CloudUserAccessData;
import com.alvatia.framework.cloud.cloudmanager.tasks.ChainedTask;
import com.alvatia.framework.cloud.cloudmanager.tasks.CloudSleepSession;
import com.alvatia.framework.cloud.cloudmanager.tasks.SleepDataBuildTask;
import com.alvatia.framework.cloud.cloudmanager.tasks.SleepDataFetchTask;
import com.alvatia.framework.codec.CalendarDate;
import com.alvatia.framework.codec.Logger;
import com.alvatia.framework.data.Session;
import com.alvatia.framework.storage.SessionStorage;
import com.alvatia.framework.storage.StorageAccessException;
import com.alvatia.framework.tips.Tip;
import com.alvatia.framework.tips.TipSelection;
import com.alvatia.framework.tips.TipStorage;
import com.alvatia.framework.tips.TipStorageException;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.functions.Func1;
import rx.functions.FuncN;

class TipsAndSleepSyncTask extends ChainedTask<Void, Void> {

    private final SessionStorage sleepStore;

    private final TipStorage tipStore;

    private final CloudApi api;

    private final CloudUserAccessData accessData;

    private final Context context;

    /**
     * Starts as the value given by the caller. It is replaced only by a non-null newest stamp from
     * a non-empty fetch result.
     */
    private String lastUpdated;

    public TipsAndSleepSyncTask(Context context, CloudUserAccessData accessData, CloudApi api,
            SessionStorage sleepStore,
            TipStorage tipStore, String lastUpdated) {
        this.context = context;
        this.accessData = accessData;
        this.api = api;
        this.sleepStore = sleepStore;
        this.tipStore = tipStore;
        this.lastUpdated = lastUpdated;
    }

    /**
     * The fetch step comes before the upload step, so nights just downloaded are already out of
     * the fragment list when uploads are collected.
     */
    @Override
    protected CloudTask<Void> source() {
        final List<CloudTask<Void>> tasks = new ArrayList<CloudTask<Void>>();
        tasks.add(this.tipsSync.run());
        tasks.add(this.sleepUploadSync.run());
        return ChainedTask.chain(tasks);
    }

    public String getLastUpdated() {
        return this.lastUpdated;
    }

    /**
     * Counts the same fragment list that sleepUploadSync uploads and CloudSyncManager.needsSync
     * checks.
     */
    public int countNotUploaded() throws StorageAccessException {
        return this.sleepStore.getFragments().size();
    }

    /**
     * Fetches sessions through SleepDataFetchTask using the current marker, then stores them in
     * wrapResult.
     */
    private final CloudOperation<List<CloudSleepSession>, Void> tipsSync = new ChainedTask<List<CloudSleepSession>, Void>() {
        @Override
        protected Observable<Void> wrapResult(List<CloudSleepSession> result) {
            return saveSleepSessions(result);
        }

        @Override
        protected CloudTask<List<CloudSleepSession>> source() {
            return new SleepDataFetchTask(TipsAndSleepSyncTask.this.accessData, TipsAndSleepSyncTask.this.api,
                    TipsAndSleepSyncTask.this.lastUpdated)
                    .run();
        }

        // A storage error aborts the loop and becomes Observable.error. A tip storage error is
        // only logged, and the loop moves on to the next session.
        protected Observable<Void> saveSleepSessions(List<CloudSleepSession> cloudSleepSessions) {
            try {
                List<CalendarDate> storedDates = TipsAndSleepSyncTask.this.sleepStore.getSessions();
                for (CloudSleepSession cloudSleepSession : cloudSleepSessions) {
                    // Sessions whose date is already stored are skipped, so local nights are never
                    // overwritten by fetched ones.
                    if (storedDates.contains(cloudSleepSession.getDate()))
                        continue;
                    TipsAndSleepSyncTask.this.sleepStore.saveFragment(cloudSleepSession);
                    // Deleting the fragment right after saving it leaves the downloaded night out
                    // of getFragments(), so the upload step does not send it back.
                    TipsAndSleepSyncTask.this.sleepStore.deleteFragment(cloudSleepSession);
                    try {
                        List<Tip> tips = new ArrayList<Tip>();
                        // The locale comes from a string resource and is used to look up every tip
                        // id of this session.
                        String locale = TipsAndSleepSyncTask.this.context
                                .getString(ResourceIds.StringResources.locale);
                        for (int tipId : cloudSleepSession.tips) {
                            Tip tip = TipsAndSleepSyncTask.this.tipStore.getTip(String.valueOf(tipId), locale);
                            // Ids with no stored tip are dropped, so the saved selection can be
                            // empty.
                            if (tip != null) {
                                tips.add(tip);
                            }
                        }

                        TipSelection selection = new TipSelection(tips, TipSelection.METHOD_BY_TAGS_AND_AUDIENCES);
                        TipsAndSleepSyncTask.this.tipStore.saveTipSelection(selection, cloudSleepSession.getDate());
                    } catch (TipStorageException e) {
                        Logger.error("Failed to save tips for sleep", e);
                    }
                }

                // latestUpdated reads element 0, so an empty fetch must leave the marker
                // untouched.
                if (!cloudSleepSessions.isEmpty()) {
                    String lastUpdated = latestUpdated(cloudSleepSessions);
                    if (lastUpdated != null) {
                        TipsAndSleepSyncTask.this.lastUpdated = lastUpdated;
                    }
                }

            } catch (StorageAccessException e) {
                return Observable.error(e);
            }

            return Observable.just((Void) null);
        }

        // Linear scan that keeps the index of the largest updated value, parsed as a double; ties
        // keep the earlier entry. For example, stamps "10.5", "12", "11" give index 1 and return
        // "12". The original string is returned, not the parsed number. A null or non-numeric
        // stamp throws once the list has two or more entries.
        private String latestUpdated(List<CloudSleepSession> cloudSleepSessions) {
            int lastUpdatedIndex = 0;
            for (int i = 1; i < cloudSleepSessions.size(); i++) {
                CloudSleepSession current = cloudSleepSessions.get(i);
                CloudSleepSession compare = cloudSleepSessions.get(lastUpdatedIndex);

                double currentUpdated = Double.parseDouble(current.updated);
                double compareUpdated = Double.parseDouble(compare.updated);

                if (currentUpdated > compareUpdated) {
                    lastUpdatedIndex = i;
                }
            }
            return cloudSleepSessions.get(lastUpdatedIndex).updated;
        }
    };

    private final CloudOperation<Void, Void> sleepUploadSync = new ChainedTask<Void, Void>() {
        @Override
        protected CloudTask<Void> source() {
            // The value -1 makes a failed count read behave like zero. The step then succeeds with
            // nothing uploaded; only the second read below turns a storage error into a failed
            // task.
            int count = -1;
            try {
                count = TipsAndSleepSyncTask.this.countNotUploaded();
            } catch (StorageAccessException e) {
                Logger.error("Failed get not uploaded sleeps count", e);
            }
            if (count <= 0) {
                return just(null);
            }

            final List<Session> sessions;
            try {
                sessions = TipsAndSleepSyncTask.this.sleepStore.getFragments();
                // The list is read again and checked, because it may have emptied since the count.
                if (sessions.isEmpty()) {
                    return just(null);
                }
            } catch (StorageAccessException e) {
                return failed(e);
            }
            final List<Pair<Session, Observable<Void>>> sessionUploads = new ArrayList<Pair<Session, Observable<Void>>>();
            final List<Observable<Float>> progresses = new ArrayList<Observable<Float>>();
            for (Session session : sessions) {
                CloudTask<Void> task = new SleepDataBuildTask(TipsAndSleepSyncTask.this.context,
                        session.getDate(), TipsAndSleepSyncTask.this.accessData, TipsAndSleepSyncTask.this.api,
                        TipsAndSleepSyncTask.this.sleepStore, TipsAndSleepSyncTask.this.tipStore)
                        .run();
                // Each session is paired with its upload observable so the map below knows which
                // fragment to delete.
                sessionUploads.add(new Pair<Session, Observable<Void>>(session, task.execute()));
                progresses.add(task.getProgress());
            }
            // Each finished upload removes its session from the not-uploaded fragments.
            final Observable<Void> sync = Observable.from((Iterable) sessionUploads).flatMap(new Func1() {
                        @Override
                        public Object call(Object o) {
                            return call((Pair) o);
                        }

                        public Observable<Void> call(final Pair<Session, Observable<Void>> session) {
                            return session.second.map(new Func1() {
                                @Override
                                public Object call(Object o) {
                                    return call((Void) o);
                                }

                                public Void call(Void aVoid) {
                                    try {
                                        TipsAndSleepSyncTask.this.sleepStore.deleteFragment(session.first);
                                    } catch (StorageAccessException e) {
                                        Logger.error(e);
                                    }
                                    return null;
                                }
                            });
                        }
                    });
            final Observable<Float> progress;
            // Above 128 tasks the progress is reported as complete instead of averaged.
            if (progresses.size() > 128) {
                // With more than 128 sessions, progress is a single 1.0 instead of a combined
                // stream.
                progress = Observable.just(Float.valueOf(1.0F));
            } else {
                progress = Observable.combineLatest(progresses,
                        new FuncN() {
                            @Override
                            public Object call(Object... values) {
                                return average(values);
                            }

                            // combineLatest emits only after every task has reported once. The sum
                            // is divided by the task count; for example, 0.5 and 1.0 give 0.75.
                            public Float average(Object... values) {
                                float sum = 0.0F;
                                for (Object value : values) {
                                    Preconditions.checkState(value instanceof Float);
                                    sum += ((Float) value).floatValue();
                                }
                                return Float.valueOf(sum / progresses.size());
                            }
                        });
            }

            return new CloudTask<Void>() {
                @Override
                public Observable<Void> execute() {
                    return sync;
                }

                @Override
                public Observable<Float> getProgress() {
                    // If progress completes without emitting, 1.0 is reported.
                    return progress.defaultIfEmpty(Float.valueOf(1.0F));
                }
            };
        }
    };
}
