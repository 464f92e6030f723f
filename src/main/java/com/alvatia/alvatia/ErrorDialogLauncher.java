/*
 * Holds one context set at startup and uses it to open ErrorDialogActivity for cloud errors,
 * passing only the error code. initialize must run exactly once before getInstance; a second
 * initialize or an early getInstance throws RuntimeException.
 */
package com.alvatia.alvatia;

import android.content.Context;
import android.content.Intent;

import com.alvatia.alvatia.ui.ErrorDialogActivity;
import com.alvatia.framework.cloud.cloudmanager.CloudTaskException;

/**
 * Central place for launching error dialogs.
 */
public class ErrorDialogLauncher {

    private static ErrorDialogLauncher instance;

    private final Context context;

    private ErrorDialogLauncher(Context context) {
        this.context = context;
    }

    public static synchronized void initialize(Context context) {
        if (instance != null) {
            throw new RuntimeException("already initialized");
        } else {
            instance = new ErrorDialogLauncher(context);
        }
    }

    public static synchronized ErrorDialogLauncher getInstance() {
        if (instance == null) {
            throw new RuntimeException("not initialized");
        } else {
            return instance;
        }
    }

    public void showCloudError(CloudTaskException cloudException) {
        Intent errorIntent = new Intent(context, ErrorDialogActivity.class);
        errorIntent.putExtra("com.alvatia.alvatia.ui.ErrorDialogActivity.extra.CLOUD_MANAGER_ERROR_CODE",
                cloudException.errorCode);
        // NEW_TASK lets the activity start from a non-activity context; SINGLE_TOP reuses the
        // dialog if it is already on top instead of stacking another.
        errorIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        errorIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(errorIntent);
    }
}
