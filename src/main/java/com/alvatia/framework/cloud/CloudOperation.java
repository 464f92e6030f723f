/*
 * Turns a source task into a result task: run() wraps source() so each value it emits passes
 * through transform(), which by default hands it to wrapResult(). Errors from the source and
 * errors from transform() both go through mapError(), and a null from mapError() ends the stream
 * empty instead of failed. Progress comes unchanged from the source task, while just() and
 * failed() give subclasses ready-made tasks that report progress 1 and 0.
 */
package com.alvatia.framework.cloud;

import rx.Observable;
import rx.functions.Func0;
import rx.functions.Func1;

public abstract class CloudOperation<T, R> {

    /**
     * Calls source() on every run, so each returned task chains a fresh source task.
     */
    public CloudTask<R> run() {
        return chainFrom(source());
    }

    protected Observable<R> transform(T data) {
        return wrapResult(data);
    }

    /**
     * The default gives a null result, so subclasses that need a value must override this or
     * transform().
     */
    protected Observable<R> wrapResult(T data) {
        return Observable.just((R) null);
    }

    protected <S> CloudTask<S> just(final S data) {
        return new CloudTask<S>() {
            @Override
            public Observable<S> execute() {
                return Observable.just(data);
            }

            @Override
            public Observable<Float> getProgress() {
                return Observable.just(1f);
            }
        };
    }

    /**
     * mapError() runs on each execute(), so subscribers see the error translated the same way as
     * in chained tasks.
     */
    protected <E> CloudTask<E> failed(final Throwable error) {
        return new CloudTask<E>() {
            @Override
            public Observable<E> execute() {
                return Observable.error(mapError(error));
            }

            @Override
            public Observable<Float> getProgress() {
                return Observable.just(0f);
            }
        };
    }

    protected Throwable mapError(final Throwable error) {
        return error;
    }

    /**
     * Called once per run(); its task's values feed transform(), and its progress becomes the
     * result task's progress.
     */
    protected abstract CloudTask<T> source();

    private CloudTask<R> chainFrom(final CloudTask<T> task) {
        return new CloudTask<R>() {
            @Override
            public Observable<R> execute() {
                // The three-function flatMap handles the source's values, errors and completion
                // separately; completion maps to an empty stream, so the merged result completes
                // once every transformed stream has completed.
                return task.execute().flatMap(new Func1<T, Observable<R>>() {
                    @Override
                    public Observable<R> call(T data) {
                        // Errors of transform() go through mapError() as well.
                        return transform(data).onErrorResumeNext(new Func1<Throwable, Observable<R>>() {
                            @Override
                            public Observable<R> call(Throwable throwable) {
                                Throwable error = mapError(throwable);
                                return error == null ? Observable.<R>empty() : Observable.<R>error(error);
                            }
                        });
                    }
                }, new Func1<Throwable, Observable<R>>() {
                    @Override
                    public Observable<R> call(Throwable throwable) {
                        Throwable error = mapError(throwable);
                        return error == null ? Observable.<R>empty() : Observable.<R>error(error);
                    }
                }, new Func0<Observable<R>>() {
                    @Override
                    public Observable<R> call() {
                        return Observable.empty();
                    }
                });
            }

            @Override
            public Observable<Float> getProgress() {
                return task.getProgress();
            }
        };
    }
}
