/*
 * Hosts the cloud account flow in a single CloudFragment, passing on the can-skip flag from the
 * launching intent. Back presses first pop that fragment's own child back stack; only when it is
 * empty does the activity close, and then the welcome screen is switched off.
 */
package com.alvatia.alvatia.ui.cloud;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.alvatia.alvatia.AppServices;
import com.alvatia.alvatia.R;
import com.alvatia.alvatia.ui.BaseFragmentActivity;

public class CloudActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Adds the fragment only when none is registered under its tag, so a fragment restored
        // after recreation is not replaced.
        if (getSupportFragmentManager()
                .findFragmentByTag(CloudFragment.TAG) == null) {
            Intent intent = getIntent();
            // A missing extra counts as skippable.
            boolean canSkip = intent
                    .getBooleanExtra("com.alvatia.alvatia.ui.cloud.CloudActivity.extra.CAN_SKIP", true);
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.container,
                            CloudFragment.newInstance(canSkip), CloudFragment.TAG)
                    .commit();
        }
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(CloudFragment.TAG);
        // If the child stack has a screen to pop, such as the password reset form, that pop
        // consumes the press. If no fragment has the tag, the press is ignored.
        if (fragment != null && fragment.getChildFragmentManager().popBackStackImmediate() == false) {
            super.onBackPressed();
            AppServices.getUserSettings().setShouldShowWelcomeScreen(false);
        }
    }
}
