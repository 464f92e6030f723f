/*
 * Watches every cloud sync result and shows an error dialog for error code 106 at most once until
 * resumeErrorDialogs re-arms it. While dialogs are paused, the latest such error is kept and shown
 * on resume. ErrorDialogLauncher must be initialized before such an error arrives.
 */
package com.alvatia.alvatia;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.alvatia.framework.cloud.cloudmanager.CloudTaskException;

/**
 * Receiver for cloud sync errors that shows an error dialog if error dialogs are enabled or waits
 * to show an error dialog if dialogs are disabled.
 */
class CloudSyncErrorReceiver {

    private boolean errorDialogsEnabled = true;

    private BroadcastReceiverProxy receiver = new BroadcastReceiverProxy() {
        @Override
        public void handleReceive(Context context, Intent intent) {
            CloudTaskException cloudError =
                    (CloudTaskException) intent.getSerializableExtra("com.alvatia.framework.cloud.cloudmanager.CloudManager.extra.SYNC_ERROR");
            // Successful syncs and other codes are ignored; once a dialog has been shown, later
            // errors are ignored until resumeErrorDialogs runs with nothing pending.
            if (cloudError != null && cloudError.errorCode == 106 && !errorHandled) {
                if (errorDialogsEnabled) {
                    ErrorDialogLauncher.getInstance().showCloudError(cloudError);
                    errorHandled = true;
                    pendingError = null;
                } else {
                    // A later error while paused replaces the earlier one, so only the newest is
                    // shown on resume.
                    pendingError = cloudError;
                }
            }
        }
    };

    private boolean errorHandled;

    private CloudTaskException pendingError;

    public CloudSyncErrorReceiver(Context context) {
        IntentFilter syncFilter = new IntentFilter("com.alvatia.framework.cloud.cloudmanager.CloudManager.action.CLOUD_SYNC_FINISHED");
        receiver.register(context, syncFilter);
    }

    public void pauseErrorDialogs() {
        errorDialogsEnabled = false;
    }

    public void resumeErrorDialogs() {
        errorDialogsEnabled = true;
        if (pendingError != null) {
            ErrorDialogLauncher.getInstance().showCloudError(pendingError);
            errorHandled = true;
            pendingError = null;
        } else {
            // Resuming with nothing pending re-arms the receiver so the next matching error shows
            // a dialog.
            errorHandled = false;
        }
    }
}
