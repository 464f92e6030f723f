package com.alvatia.framework.cloud;

/**
 * A deferred cloud call. execute() yields the result, and getProgress() reports a fraction from 0
 * to 1.
 */
public interface CloudTask<T> {
    a.a_2<T> execute();
    a.a_2<Float> getProgress();
}
