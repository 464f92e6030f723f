/*
 * Hosts the profile screen and keeps it current by rebuilding its ProfileFragment whenever the
 * activity resumes, a cloud sync finishes or refreshProfile is called. The cloud-sync receiver is
 * registered in onResume and unregistered in onPause, so rebuilds from broadcasts happen only
 * while the screen is in the foreground. A stale-data sync starts on first creation, and a full
 * sync starts when the screen is left for good.
 */
package com.alvatia.alvatia.ui.profile;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import com.alvatia.alvatia.AppServices;
import com.alvatia.alvatia.BroadcastReceiverProxy;
import com.alvatia.alvatia.R;
import com.alvatia.alvatia.ui.BaseFragmentActivity;
import com.alvatia.alvatia.ui.FontSpannableString;

public class ProfileActivity extends BaseFragmentActivity {

    /**
     * Rebuilds the profile so it shows the data a finished cloud sync brought in.
     */
    private BroadcastReceiverProxy cloudSyncReceiver = new BroadcastReceiverProxy() {

        @Override
        public void handleReceive(Context context, Intent intent) {
            replaceProfileFragment();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme_DarkActionBar);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        if (getSupportFragmentManager().findFragmentByTag("com.alvatia.alvatia.ui.profile.ProfileFragment.TAG") == null) {
            ProfileFragment fragment = new ProfileFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment, "com.alvatia.alvatia.ui.profile.ProfileFragment.TAG").commit();
        }

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setLogo(R.drawable.logo_compact_light);
        actionBar.setTitle(new FontSpannableString(this, R.string.profile_activity_label, R.color.inactive_item));

        // A null bundle means first creation, so recreation after a configuration change does not
        // start another sync.
        if (savedInstanceState == null) {
            AppServices.syncCloudIfStale();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        replaceProfileFragment();
        IntentFilter filter = new IntentFilter("com.alvatia.framework.cloud.cloudmanager.CloudManager.action.CLOUD_SYNC_FINISHED");
        cloudSyncReceiver.register(this, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        cloudSyncReceiver.unregister(this);
        // This runs only when the activity is actually closing, not on every pause, so a sync
        // starts once when the profile is left and not each time it goes to the background.
        if (isFinishing()) {
            AppServices.syncCloud();
        }
    }

    public void refreshProfile() {
        replaceProfileFragment();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
        case android.R.id.home:
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Removing the old instance and adding a new one in one transaction keeps a single fragment
     * under the tag. It also forces a fresh ProfileFragment, which re-reads its data in its own
     * lifecycle.
     */
    private void replaceProfileFragment() {
        Fragment currentFragment = getSupportFragmentManager().findFragmentByTag("com.alvatia.alvatia.ui.profile.ProfileFragment.TAG");
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (currentFragment != null) {
            transaction.remove(currentFragment);
        }
        transaction.add(R.id.container, new ProfileFragment(), "com.alvatia.alvatia.ui.profile.ProfileFragment.TAG");
        transaction.commit();
    }
}
