package com.facebook;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.widget.FacebookDialog;

/**
 * Stand-in for the Facebook helper that follows an activity's life cycle. It keeps the last
 * dialog call handed to it and sends nothing anywhere.
 */
public class UiLifecycleHelper {

    /** The last dialog call handed in. */
    public FacebookDialog.PendingCall pendingCall;

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
    }

    /**
     * Empty bodies here, while the Facebook helper tracks session state.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void trackPendingDialogCall(FacebookDialog.PendingCall call) {
        pendingCall = call;
    }
}
