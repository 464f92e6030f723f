/*
 * Entry screen that records an app-start event and immediately hands over to MainActivity, then
 * finishes.
 */
package com.alvatia.alvatia.ui;

import android.content.Intent;
import android.os.Bundle;

import com.alvatia.framework.codec.LogFacade;

public class SplashScreenActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stops here if the base class has already begun finishing the activity.
        if (isFinishing()) {
            return;
        }
        String action = getIntent().getAction();
        // A null savedInstanceState leaves out recreations, so restoring the activity does not log
        // the start again.
        if (savedInstanceState == null && action != null && action.equals(Intent.ACTION_MAIN)) {
            // Log event only when the app is started through its main action
            LogFacade.logEvent("App started");
        }
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
