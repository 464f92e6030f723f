/*
 * Reads the stored fragment for sleepDate, takes its session range, and starts one
 * SessionUploadTask for each RecordingInfo in that range. The returned CloudTask merges all upload
 * streams and averages their progress. When there are no entries, it returns a task that emits one
 * null and reports progress 1.0. Storage errors while reading become a failed task, and wrapResult
 * passes the result through unchanged.
 */
package com.alvatia.framework.cloud.cloudmanager.tasks;

import com.alvatia.framework.cloud.CloudTask;
import com.alvatia.framework.cloud.cloudapi.CloudApi;
import com.alvatia.framework.cloud.cloudmanager.CloudUserAccessData;
import com.alvatia.framework.codec.CalendarDate;
import com.alvatia.framework.data.RecordingInfo;
import com.alvatia.framework.data.Session;
import com.alvatia.framework.storage.SessionStorage;
import com.alvatia.framework.storage.StorageAccessException;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.functions.FuncN;

/**
 * Uploads each RecordingInfo found within the session range of the locally stored fragment for the
 * given date.
 */
public class SleepSessionsSyncTask extends ChainedTask<Void, Void> {

    /**
     * Only accessData is accepted without a null check; it goes unchanged to each
     * SessionUploadTask.
     */
    private CloudUserAccessData accessData;

    private CloudApi api;

    private SessionStorage sleepStore;

    private CalendarDate sleepDate;

    public SleepSessionsSyncTask(CalendarDate sleepDate, CloudUserAccessData cloudUserAccessData,
            CloudApi api,
            SessionStorage sleepStore) {
        this.sleepDate = Preconditions.checkNotNull(sleepDate);
        this.accessData = cloudUserAccessData;
        this.api = Preconditions.checkNotNull(api);
        this.sleepStore = Preconditions.checkNotNull(sleepStore);
    }

    @Override
    protected CloudTask<Void> source() {
        try {
            Session localSession = this.sleepStore.getFragment(this.sleepDate);

            List<RecordingInfo> sessionInfos = this.sleepStore.getSessionInfosBetween(localSession.getSessionRangeStart(),
            localSession.getSessionRangeEnd());

            // This shortcut guarantees a progress value, since combineLatest over an empty list
            // would complete without emitting.
            if (sessionInfos.size() == 0) {
                return new CloudTask<Void>() {
                    @Override
                    public Observable<Void> execute() {
                        return Observable.just((Void) null);
                    }

                    @Override
                    public Observable<Float> getProgress() {
                        return Observable.just(Float.valueOf(1.0F));
                    }
                };
            }
            final List<Observable<Void>> uploads = new ArrayList<Observable<Void>>();
            final List<Observable<Float>> progresses = new ArrayList<Observable<Float>>();
            for (RecordingInfo sessionInfo : sessionInfos) {
                CloudTask<Void> task = new SessionUploadTask(
                        sessionInfo, this.accessData, this.api, this.sleepStore).run();
                // execute() and getProgress() are taken while building. Both lists keep the order
                // of sessionInfos.
                uploads.add(task.execute());
                progresses.add(task.getProgress());
            }
            return new CloudTask<Void>() {
                @Override
                public Observable<Void> execute() {
                    // Emissions interleave as uploads finish, and one failing upload fails the
                    // merged stream. defaultIfEmpty gives one null if every upload completes
                    // without emitting.
                    return Observable.merge((Iterable) uploads)
                            .defaultIfEmpty((Object) null);
                }

                @Override
                public Observable<Float> getProgress() {
                    // Above 128 tasks the progress is reported as complete instead of averaged.
                    if (progresses.size() > 128) {
                        return Observable.just(Float.valueOf(1.0F));
                    }
                    return Observable.combineLatest(progresses,
                            new FuncN() {
                                @Override
                                public Object call(Object... values) {
                                    return average(values);
                                }

                                public Float average(Object... values) {
                                    float sum = 0.0F;
                                    for (Object value : values) {
                                        Preconditions.checkState(value instanceof Float);
                                        sum += ((Float) value).floatValue();
                                    }
                                    // For example, three uploads at 0.0, 0.5 and 1.0 give 0.5. No
                                    // value is emitted until every upload has reported once.
                                    return Float.valueOf(sum / progresses.size());
                                }
                            });
                }
            };
        } catch (StorageAccessException e) {
            return failed(e);
        }
    }

    @Override
    protected Observable<Void> wrapResult(Void result) {
        return Observable.just(result);
    }
}
