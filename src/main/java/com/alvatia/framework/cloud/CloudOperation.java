package com.alvatia.framework.cloud;

import a.c.d;
import a.c.e;

/**
 * Runs source() first, then passes its result through transform(). Errors from either step go
 * through mapError().
 */
public abstract class CloudOperation<T, R> {

    public CloudTask<R> run() {
        return chainFrom(source());
    }

    /**
     * The default gives a null result, so subclasses that need a value must override this.
     */
    protected a.a_2<R> transform(T data) {
        return a.a_2.a((R) null);
    }

    /**
     * A task that is already complete, so its progress is reported as 1 from the start.
     */
    protected <S> CloudTask<S> just(final S data) {
        return new CloudTask<S>() {
            @Override
            public a.a_2<S> execute() {
                return a.a_2.a(data);
            }

            @Override
            public a.a_2<Float> getProgress() {
                return a.a_2.a(1f);
            }
        };
    }

    /**
     * Progress stays at 0. The error passes through mapError() before it is emitted.
     */
    protected <E> CloudTask<E> failed(final Throwable error) {
        return new CloudTask<E>() {
            @Override
            public a.a_2<E> execute() {
                return a.a_2.a(mapError(error));
            }

            @Override
            public a.a_2<Float> getProgress() {
                return a.a_2.a(0f);
            }
        };
    }

    /**
     * Subclasses can rewrite errors here. Returning null hides the error, and the chain takes its
     * no-argument branch instead.
     */
    protected Throwable mapError(final Throwable error) {
        return error;
    }

    protected abstract CloudTask<T> source();

    /**
     * Progress always comes from the source task, so transform() adds nothing to it.
     */
    private CloudTask<R> chainFrom(final CloudTask<T> task) {
        return new CloudTask<R>() {
            @Override
            public a.a_2<R> execute() {
                return task.execute().a(new e<T, a.a_2<R>>() {
                    @Override
                    public a.a_2<R> b(T data) {
                        return transform(data);
                    }
                }, new e<Throwable, a.a_2<R>>() {
                    @Override
                    public a.a_2<R> b(Throwable throwable) {
                        // A null result means the subclass chose to drop this error.
                        Throwable error = mapError(throwable);
                        return error == null ? a.a_2.a() : a.a_2.a(error);
                    }
                }, new d<a.a_2<R>>() {
                    @Override
                    public a.a_2<R> call() {
                        return a.a_2.a();
                    }
                });
            }

            @Override
            public a.a_2<Float> getProgress() {
                return task.getProgress();
            }
        };
    }
}
