/*
 * A cloud job: execute() emits its results and getProgress() reports its progress as floats.
 */
package com.alvatia.framework.cloud;

import rx.Observable;

public interface CloudTask<T> {
    Observable<T> execute();
    Observable<Float> getProgress();
}
