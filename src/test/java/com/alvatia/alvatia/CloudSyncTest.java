/*
 * Counts the app's sync broadcasts to check when it syncs on its own. A receiver adds up the
 * STARTED and FINISHED actions. signIn signs an account in, launches the app and waits out its
 * first sync before zeroing the counts. Each test then sets the stored last sync time and fires a
 * trigger, and awaitSync must follow each trigger so the counts are settled before they are read.
 */
package com.alvatia.alvatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.alvatia.alvatia.ui.ErrorDialogActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The app's own sync triggers (a connectivity change, the return to the foreground) with a signed-in
 * account, and the dialog a refused app version brings, against the cloud server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest extends WithCloud {

    private static final long MINUTE = 60 * 1000;

    /**
     * Prefix shared by both broadcast actions; the receiver's filter appends "STARTED" and
     * "FINISHED" to it.
     */
    private static final String SYNC = "com.alvatia.framework.cloud.cloudmanager.CloudManager.action.CLOUD_SYNC_";

    private int syncsStarted;

    private int syncsFinished;

    private final BroadcastReceiver syncs = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any action other than STARTED counts as a finish, which holds because the filter
            // passes only these two actions.
            if (intent.getAction().equals(SYNC + "STARTED")) {
                syncsStarted++;
            } else {
                syncsFinished++;
            }
        }
    };

    @Before
    public void signIn() throws Exception {
        IntentFilter filter = new IntentFilter(SYNC + "STARTED");
        filter.addAction(SYNC + "FINISHED");
        // The receiver is registered before the launch so the first sync's broadcasts are counted
        // and awaitSync can see that sync end.
        RuntimeEnvironment.getApplication().registerReceiver(syncs, filter);
        // Using the number of known users keeps the e-mail new for each sign-in.
        signedIn("user" + server.users().size() + "@example.org");
        AppLauncher.launch();
        awaitSync();
        syncsStarted = 0;
        syncsFinished = 0;
    }

    @After
    public void supportEveryVersion() {
        // The version limit is set back to 0 after every test, whatever value a test raised it to.
        server.setOldestSupportedVersionCode(0);
    }

    /** A connectivity change syncs when the last sync is more than 15 minutes old, or ahead of the clock. */
    @Test
    public void aConnectivityChangeSyncsOnlyWhenTheLastSyncIsStale() throws Exception {
        long[] lastSyncs = {System.currentTimeMillis() - 14 * MINUTE, System.currentTimeMillis() - 16 * MINUTE,
                System.currentTimeMillis() + MINUTE};
        // The counts are cumulative. A last sync 14 minutes old gives no sync, one 16 minutes old
        // gives the first, and a time one minute ahead of the clock gives the second.
        int[] expected = {0, 1, 2};
        for (int i = 0; i < lastSyncs.length; i++) {
            AppServices.getUserSettings().setLastSyncTime(lastSyncs[i]);
            connectivityChanges();
            awaitSync();
            assertEquals(expected[i], syncsStarted);
        }
        long lastSync = AppServices.getUserSettings().getLastSyncTime();
        // The last sync must have stored the current time, replacing the future value set before
        // it.
        assertTrue(lastSync > System.currentTimeMillis() - MINUTE && lastSync <= System.currentTimeMillis());
    }

    /**
     * A sync refused for the app's version while the app is in the background keeps its "update the
     * app" dialog until the app comes back, once.
     */
    @Test
    public void aRefusedAppVersionAsksToUpdateTheAppOnceBack() throws Exception {
        server.setOldestSupportedVersionCode(2);
        // The app goes to the background before the refused sync, so the sync's dialog cannot be
        // shown at once.
        AppLauncher.toBackground();
        AppServices.getUserSettings().setLastSyncTime(System.currentTimeMillis() - 16 * MINUTE);
        connectivityChanges();
        awaitSync();
        assertEquals(1, syncsStarted);
        // A refused sync resets the stored time to 0, which makes the return to the foreground
        // sync again.
        assertEquals(0, AppServices.getUserSettings().getLastSyncTime());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

        // Coming back syncs again (the last one failed), and shows the dialog of the first failure.
        AppLauncher.toForeground();
        awaitSync();
        assertEquals(2, syncsStarted);
        Activity error = AppLauncher.next();
        assertTrue(error instanceof ErrorDialogActivity);
        // No second activity is queued, so the dialog appears once even though both syncs were
        // refused.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(error.getString(R.string.cloud_need_to_update_alvatia), shadowOf(dialog).getTitle());
        assertEquals(error.getString(R.string.cloud_your_app_version_not_suppoerted), shadowOf(dialog).getMessage());
        // The negative button starts an activity for the app's store page and finishes the error
        // activity.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppLauncher.idle();
        assertEquals("market://details?id=com.alvatia.alvatia",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        assertTrue(error.isFinishing());
    }

    private static void connectivityChanges() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Broadcast receivers run on the main looper, so idling delivers the change before
        // awaitSync is called.
        AppLauncher.idle();
    }

    /** Waits until no sync runs and the end of the last one has been handed round. */
    private void awaitSync() throws InterruptedException {
        // Equal counts alone would also hold before a sync has started, so isSyncPending is
        // checked as well.
        AppLauncher.idleUntil(() -> syncsFinished == syncsStarted && !AppServices.getCloudManager().isSyncPending());
    }
}
