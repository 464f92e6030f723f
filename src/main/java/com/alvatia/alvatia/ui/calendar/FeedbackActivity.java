/*
 * Hosts a FeedbackFragment for one calendar date passed as an int extra, adding the fragment only
 * when none exists under its tag, and sets up the action bar. Back and the up button both leave
 * the screen and then ask the fragment, if it is still found, to cancel any sending. Callers build
 * the extras with createArguments, which encodes the date with CalendarDate.toInt.
 */
package com.alvatia.alvatia.ui.calendar;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import com.alvatia.alvatia.R;
import com.alvatia.alvatia.ui.BaseFragmentActivity;
import com.alvatia.alvatia.ui.FontSpannableString;
import com.alvatia.framework.codec.CalendarDate;

public class FeedbackActivity extends BaseFragmentActivity {

    public static final String EXTRA_DATE =
            "com.alvatia.alvatia.ui.calendar.FeedbackActivity.extra.DATE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        if (getIntent().getExtras() == null) {
            throw new IllegalArgumentException("Activity arguments cannot be null");
        }
        // getInt returns 0 for a missing key, so a date that encodes to 0 is also treated as
        // absent.
        if (getIntent().getExtras().getInt(EXTRA_DATE) == 0) {
            throw new IllegalArgumentException("Expected arguments were not found");
        }

        // The same tag string is used here and in onBackPressed, and both must match for the
        // fragment to be found.
        Fragment fragment =
                getSupportFragmentManager().findFragmentByTag(
                        "com.alvatia.alvatia.ui.calendar.FeedbackFragment.TAG");
        if (fragment == null) {
            // The date is decoded from the int only when a new fragment is made; a restored
            // fragment keeps its own arguments.
            CalendarDate date = new CalendarDate(getIntent().getExtras()
                    .getInt(EXTRA_DATE));
            fragment = FeedbackFragment.newInstance(date);
            getSupportFragmentManager().beginTransaction()
                    .add(
                            R.id.container,
                            fragment,
                            "com.alvatia.alvatia.ui.calendar.FeedbackFragment.TAG").commit();
        }

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setLogo(R.drawable.logo_compact);
        actionBar.setTitle(new FontSpannableString(this, R.string.feedback_activity_label));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
        // Up is routed through onBackPressed so that it also cancels sending.
        case android.R.id.home:
            onBackPressed();
            break;
        default:
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        // The lookup runs after the default back handling, so cancelSending is called only if the
        // fragment is still found under its tag.
        super.onBackPressed();

        FeedbackFragment feedbackFragment =
                (FeedbackFragment) getSupportFragmentManager().findFragmentByTag(
                        "com.alvatia.alvatia.ui.calendar.FeedbackFragment.TAG");
        if (feedbackFragment != null) {
            feedbackFragment.cancelSending();
        }
    }

    /**
     * The date travels as CalendarDate.toInt and is rebuilt with the CalendarDate(int) constructor
     * in onCreate.
     */
    public static Bundle createArguments(CalendarDate date) {
        Bundle arguments = new Bundle();
        arguments.putInt(EXTRA_DATE, date.toInt());
        return arguments;
    }
}
