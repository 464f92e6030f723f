/*
 * Shows a score breakdown. The activity requires a parcelable list of BreakdownData in its intent
 * extras and hands that list to a BreakdownFragment placed in the container view. It also sets up
 * the action bar with an up button and a styled title. Callers build the extras with
 * createArguments, and the up button behaves like the back key.
 */
package com.alvatia.alvatia.ui.calendar;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import com.alvatia.alvatia.R;
import com.alvatia.alvatia.model.BreakdownData;
import com.alvatia.alvatia.ui.BaseFragmentActivity;
import com.alvatia.alvatia.ui.FontSpannableString;

import java.util.ArrayList;

import junit.framework.Assert;

public class BreakdownActivity extends BaseFragmentActivity {

    /**
     * Key under which createArguments stores the list and onCreate reads it back; it differs from
     * the fragment's own argument key, so newInstance puts the list into a new bundle under that
     * key.
     */
    public static final String EXTRA_BREAKDOWN_DATA_LIST =
            "com.alvatia.alvatia.ui.calendar.BreakdownActivity.extra.BREAKDOWN_DATA_LIST";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // JUnit assertions fail fast when the extras or the list are absent, since the fragment
        // would have nothing to show without them.
        Assert.assertNotNull("Activity arguments cannot be null", getIntent().getExtras());
        Assert.assertNotNull("Expected arguments were not found", getIntent().getExtras()
                .getParcelableArrayList(EXTRA_BREAKDOWN_DATA_LIST));

        // After a configuration change the fragment manager restores the existing fragment under
        // its tag, so a new one is added only when none is found; the transaction is committed
        // either way, empty in the restored case.
        Fragment fragment =
                getSupportFragmentManager().findFragmentByTag(BreakdownFragment.TAG);
        FragmentTransaction fragmentTransaction =
                getSupportFragmentManager().beginTransaction();
        if (fragment == null) {
            fragmentTransaction.add(R.id.container, BreakdownFragment.newInstance(getIntent()
                    .getExtras().<BreakdownData> getParcelableArrayList(EXTRA_BREAKDOWN_DATA_LIST)),
                    BreakdownFragment.TAG);
        }
        fragmentTransaction.commit();

        // Requires the activity's theme to provide a platform action bar; the title is a
        // FontSpannableString built from the label resource.
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setLogo(R.drawable.logo_compact);
        actionBar.setTitle(new FontSpannableString(this, R.string.breakdown_activity_label));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
        // The home/up button returns like the back key rather than navigating to a parent; every
        // other item goes to the superclass, whose result is returned.
        case android.R.id.home:
            onBackPressed();
            break;
        default:
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Builds the extras for launching this activity; the caller attaches the bundle to the intent
     * so onCreate finds the list under EXTRA_BREAKDOWN_DATA_LIST.
     */
    public static Bundle createArguments(ArrayList<BreakdownData> breakdownDataList) {
        Bundle arguments = new Bundle();
        arguments.putParcelableArrayList(EXTRA_BREAKDOWN_DATA_LIST, breakdownDataList);
        return arguments;
    }
}
