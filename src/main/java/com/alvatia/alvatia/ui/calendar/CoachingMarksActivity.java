/*
 * Shows a full-screen coaching overlay in one of two layouts, chosen by the ScreenType extra, and
 * closes when the overlay is tapped. The no-measurements variant also closes itself as soon as the
 * measurement manager reports any sleep session. It checks on every resume and again whenever a
 * cloud-sync-finished broadcast arrives while the activity is in the foreground. Callers build the
 * extras with createArguments.
 */
package com.alvatia.alvatia.ui.calendar;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.alvatia.alvatia.AppServices;
import com.alvatia.alvatia.BroadcastReceiverProxy;
import com.alvatia.alvatia.R;
import com.alvatia.alvatia.ui.BaseFragmentActivity;
import com.alvatia.framework.codec.Logger;
import com.alvatia.framework.data.DataException;

public class CoachingMarksActivity extends BaseFragmentActivity {

    public static final String EXTRA_SCREEN_TYPE =
            "com.alvatia.alvatia.ui.calendar.CoachingMarksActivity.extra.SCREEN_TYPE";

    /**
     * Selects the layout; only NO_MEASUREMENTS is subject to the automatic close.
     */
    public static enum ScreenType {
        NO_MEASUREMENTS,
        SUMMARY
    };

    private ScreenType screenType;
    /**
     * Registered only between onResume and onPause, so a sync that finishes while the activity is
     * paused is caught by the check in onResume instead.
     */
    private BroadcastReceiverProxy screenReceiver = new BroadcastReceiverProxy() {

        @Override
        public void handleReceive(Context context, Intent intent) {
            closeIfNoMeasurements();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Missing extras or a missing screen type stop creation with IllegalArgumentException.
        if (getIntent().getExtras() == null) {
            throw new IllegalArgumentException("Activity arguments cannot be null");
        }
        if (getIntent().getSerializableExtra(EXTRA_SCREEN_TYPE) == null) {
            throw new IllegalArgumentException("Expected arguments were not found");
        }

        screenType = (ScreenType) getIntent().getSerializableExtra(EXTRA_SCREEN_TYPE);
        setContentView(screenType == ScreenType.NO_MEASUREMENTS
                ? R.layout.coaching_marks_no_measurements_screen
                : R.layout.coaching_marks_summary_screen);

        // The first child of the content frame is the root of the inflated layout, so a tap
        // anywhere on the overlay dismisses it.
        ViewGroup containerView = (ViewGroup) findViewById(android.R.id.content);
        containerView.getChildAt(0).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked before registering, so a session synced while the activity was paused closes it
        // at once.
        closeIfNoMeasurements();
        screenReceiver.register(this, new IntentFilter(
                "com.alvatia.framework.cloud.cloudmanager.CloudManager.action.CLOUD_SYNC_FINISHED"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        screenReceiver.unregister(this);
    }

    /**
     * A DataException from the measurement manager is only logged and leaves the overlay open; the
     * SUMMARY type never closes here.
     */
    private void closeIfNoMeasurements() {
        try {
            if (screenType == ScreenType.NO_MEASUREMENTS
                    && !AppServices.getMeasurementManager().getSleepSessions()
                    .isEmpty()) {
                finish();
            }
        } catch (DataException e) {
            Logger.error(e);
        }
    }

    /**
     * The enum is stored as a Serializable to match the getSerializableExtra read in onCreate.
     */
    public static Bundle createArguments(ScreenType screenType) {
        Bundle arguments = new Bundle();
        arguments.putSerializable(EXTRA_SCREEN_TYPE, screenType);
        return arguments;
    }
}
