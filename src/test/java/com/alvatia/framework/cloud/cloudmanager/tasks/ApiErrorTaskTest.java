/*
 * Checks how ApiErrorTask.mapError turns any failure into a CloudTaskException with a task code.
 * API codes are remapped, storage and tip storage errors get codes of their own, and anything else
 * becomes 300. A CloudTaskException that already carries a code is returned as the same object.
 * Only mapError is exercised; the task's source is never run.
 */
package com.alvatia.framework.cloud.cloudmanager.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.alvatia.framework.cloud.CloudTask;
import com.alvatia.framework.cloud.cloudapi.CloudApiException;
import com.alvatia.framework.cloud.cloudmanager.CloudTaskException;
import com.alvatia.framework.storage.StorageAccessException;
import com.alvatia.framework.tips.TipStorageException;

import org.junit.Test;

public class ApiErrorTaskTest {

    /**
     * Minimal subclass whose source returns null; only mapError is called on it.
     */
    private final ApiErrorTask<Void, Void> task = new ApiErrorTask<Void, Void>() {
        @Override
        protected CloudTask<Void> source() {
            return null;
        }
    };

    @Test
    public void apiStorageAndOtherErrorsMapToTaskCodes() {
        // API codes: network stays 100, unsupported version becomes 106 (update the app),
        // forbidden becomes 103 (invalid credentials), any other becomes 101.
        assertEquals(100, code(new CloudApiException(100, (Throwable) null)));
        assertEquals(106, code(new CloudApiException(101, (Throwable) null)));
        assertEquals(103, code(new CloudApiException(106, (Throwable) null)));
        assertEquals(101, code(new CloudApiException(105, (Throwable) null)));

        // StorageAccessException maps to 201, TipStorageException to 202, and an unrelated
        // exception such as NullPointerException to 300.
        assertEquals(201, code(new StorageAccessException("disk")));
        assertEquals(202, code(new TipStorageException("tips")));
        assertEquals(300, code(new NullPointerException()));

        // A code set by a nested task passes through unchanged.
        CloudTaskException nested = new CloudTaskException(105, null);
        assertSame(nested, task.mapError(nested));
    }

    private int code(Throwable error) {
        // The cast fails the test if mapError returns anything other than a CloudTaskException.
        return ((CloudTaskException) task.mapError(error)).errorCode;
    }
}
