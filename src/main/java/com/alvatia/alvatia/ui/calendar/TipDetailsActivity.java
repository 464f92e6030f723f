/*
 * Hosts a TipDetailsFragment for the tip id passed as a string extra, after asserting that the
 * extras are present. It also sets up the action bar with an up button and a styled title. The
 * fragment is added only when none exists under its tag, so a recreated activity keeps the
 * restored one.
 */
package com.alvatia.alvatia.ui.calendar;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import com.alvatia.alvatia.R;
import com.alvatia.alvatia.ui.BaseFragmentActivity;
import com.alvatia.alvatia.ui.FontSpannableString;

import junit.framework.Assert;

public class TipDetailsActivity extends BaseFragmentActivity {

    public static final String EXTRA_TIP =
            "com.alvatia.alvatia.ui.calendar.TipDetailsActivity.extra.TIP";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // The assertions stop creation with an error when the extras or the tip id are missing.
        Assert.assertNotNull("Activity arguments cannot be null", getIntent().getExtras());
        Assert.assertNotNull("Expected arguments were not found", getIntent().getExtras()
                .getString(EXTRA_TIP));

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setLogo(R.drawable.logo_compact);
        actionBar.setTitle(new FontSpannableString(this, R.string.tip_details_activity_label));

        if (getSupportFragmentManager().findFragmentByTag(
                "com.alvatia.alvatia.ui.calendar.TipDetailsFragment.TAG") == null) {
            // The id is read only when a new fragment is created; a restored fragment keeps its
            // own arguments.
            String tipId = getIntent().getExtras().getString(EXTRA_TIP);
            Fragment fragment = TipDetailsFragment.newInstance(tipId);
            getSupportFragmentManager().beginTransaction().add(
                    R.id.container, fragment,
                    "com.alvatia.alvatia.ui.calendar.TipDetailsFragment.TAG").commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
        // Up behaves the same as the back key.
        case android.R.id.home:
            onBackPressed();
            break;
        default:
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Builds the extras that onCreate reads under EXTRA_TIP.
     */
    public static Bundle createArguments(String tipId) {
        Bundle arguments = new Bundle();
        arguments.putString(EXTRA_TIP, tipId);
        return arguments;
    }
}
