package com.alvatia.framework.cloud.cloudmanager.tasks;

import com.alvatia.framework.cloud.CloudOperation;
import com.alvatia.framework.cloud.CloudTask;
import com.alvatia.framework.cloud.cloudmanager.CloudTaskException;
import com.alvatia.framework.storage.StorageException;
import com.alvatia.framework.tips.TipStorageException;

import java.util.List;

import rx.Observable;
import rx.functions.Func1;
import rx.subjects.BehaviorSubject;
import rx.subjects.Subject;

/**
 * Error mapping for task chaining.
 */
public abstract class ChainedTask<T, R> extends CloudOperation<T, R> {
	
	@Override
	protected Throwable mapError(Throwable error) {
		// The pass-through keeps the code set by a nested task from being overwritten with 300.
		if (error instanceof CloudTaskException) {
			// Do not map already mapped error, so pass-through
		} else if (error instanceof StorageException) {
			error = new CloudTaskException(201, error);
		} else if (error instanceof TipStorageException) {
			error = new CloudTaskException(202, error);
		} else {
			// Any other throwable, runtime exceptions included, becomes code 300.
			error = new CloudTaskException(300, error);
		}
		
		return error;
	}
	
	/**
	 * Chains a number of tasks into a single task, whose progress is the share of finished tasks.
	 */
	public static CloudTask<Void> chain(List<? extends CloudTask<?>> tasks) {
		// Progress starts at 0 and rises by 1/n per finished task. For example, four tasks give
		// 0.25, 0.5, 0.75 and 1.0.
		Subject<Float, Float> progress = BehaviorSubject.create(0f);
		return chainFrom(0, progress, tasks);
	}
	
	private static CloudTask<Void> chainFrom(final int index, final Subject<Float, Float> progress,
			final List<? extends CloudTask<?>> tasks) {
		// tasks.get throws on an empty list, so at least one task is required.
		final Observable<?> current = tasks.get(index).execute();
		return new CloudTask<Void>() {
			
			@Override
			public Observable<Void> execute() {
				return current.concatMap(new Func1<Object, Observable<Void>>() {
					
					@Override
					public Observable<Void> call(Object value) {
						// Set before the next task starts, so the value counts only finished
						// tasks.
						float newProgress = (float) (index + 1) / tasks.size();
						progress.onNext(newProgress);
						
						if (index + 1 == tasks.size()) {
							// Success, but discard the value - just propagate the "done" signal
							return Observable.just((Void) null);
						} else {
							// The next link is built here, from the callback for this task's
							// value, so the tasks run strictly in list order.
							return chainFrom(index + 1, progress, tasks).execute();
						}
					}
				});
			}
			
			@Override
			public Observable<Float> getProgress() {
				return progress;
			}
		};
	}
}
