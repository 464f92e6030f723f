package com.facebook;

import android.app.Activity;
import android.content.Intent;

/**
 * Stand-in for the Facebook login session. There is no sign-in here, so no session is ever
 * active.
 */
public class Session {

    /** Callback for session state changes; none are ever reported. */
    public interface StatusCallback {
    }

    /**
     * Always null here, unlike the Facebook SDK, which returns the current session.
     */
    public static Session getActiveSession() {
        return null;
    }

    public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode,
            Intent data) {
        return false;
    }
}
