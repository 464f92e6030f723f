/*
 * Drives the profile through the real screens while the app talks to the local cloud server that
 * WithCloud starts. Each test seeds state through AppServices or SessionStorage before launching
 * and moves between activities with AppLauncher. It waits with idleUntil on sync state instead of
 * for a fixed time. The helpers at the end fill in the sign-in form, open the profile from the
 * main menu, count analytics events, read raw resources and build a stored night.
 */
package com.alvatia.alvatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.EditText;
import android.widget.TextView;

import com.alvatia.alvatia.ui.MainActivity;
import com.alvatia.alvatia.ui.wizard.WizardActivity;
import com.alvatia.framework.codec.CalendarDate;
import com.alvatia.framework.data.Reading;
import com.alvatia.framework.data.Session;
import com.alvatia.framework.storage.SessionStorage;
import com.alvatia.sensor.SensorIdentifier;
import com.google.gson.JsonObject;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The profile's jobs (account, sleep-time goal, tip audiences, licenses, supporters) through the
 * app's screens, against the cloud server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest extends WithCloud {

    @Test
    public void signingOutAndInAgainBringsTheNightsBackFromTheCloud() throws Exception {
        // The account exists on the server but the app is not signed in, so the launch shows the
        // welcome screen first; the night saved next exists only on the phone.
        createAccount("ann@example.org");
        new SessionStorage(RuntimeEnvironment.getApplication()).saveFragment(night(new CalendarDate(20261215)));
        List<Activity> opened = AppLauncher.launch();
        Activity welcome = AppLauncher.top(opened);
        welcome.findViewById(R.id.sign_in).performClick();
        AppLauncher.idle();
        signIn(welcome, "ann@example.org");
        AppLauncher.finish(welcome, AppLauncher.find(opened, MainActivity.class));
        MainActivity main = AppLauncher.latest(MainActivity.class);
        // A sync has run once the last sync time is no longer zero; by then the night stored on
        // the phone must be on the server.
        AppLauncher.idleUntil(() -> AppServices.getUserSettings().getLastSyncTime() != 0);
        assertEquals(1, server.nights(server.users().get("ann@example.org")).size());

        Activity profile = openProfile(main);
        assertEquals("ann@example.org", ((TextView) profile.findViewById(R.id.text_user_email)).getText().toString());
        assertTrue(profile.findViewById(R.id.text_all_data_backed_up).isShown());
        AppLauncher.screenshot(profile, "profile-signed-in");
        // While signed in, this button signs out, which drops the access data and the nights
        // stored on the phone.
        profile.findViewById(R.id.btn_sign_in).performClick();
        AppLauncher.idle();
        assertNull(AppServices.getCloudManager().getUserAccessData());
        assertTrue(AppServices.getMeasurementManager().getSleepSessions().isEmpty());
        assertTrue(profile.findViewById(R.id.layout_not_signed_in).isShown());

        // Once signed out, the same button opens the sign-in screen, this time without the skip
        // choice.
        profile.findViewById(R.id.btn_sign_in).performClick();
        Activity signIn = AppLauncher.next();
        assertFalse(signIn.findViewById(R.id.skip).isShown());
        signIn.findViewById(R.id.sign_in).performClick();
        AppLauncher.idle();
        signIn(signIn, "ann@example.org");
        AppLauncher.close(signIn, profile);
        // Waiting until a sync has run and none is pending makes sure the night has come back
        // down, not only that a request started.
        AppLauncher.idleUntil(() -> !AppServices.getCloudManager().isSyncPending()
                && AppServices.getUserSettings().getLastSyncTime() != 0);
        assertEquals(1, AppServices.getMeasurementManager().getSleepSessions().size());

        profile.onBackPressed();
        AppLauncher.close(profile, main);
        assertTrue(main.findViewById(R.id.view_pager).isShown());
    }

    /**
     * Signing out asks first while a night waits to be backed up (Cancel keeps the account); the
     * profile tells whether the data is backed up and whether the network is there.
     */
    @Test
    public void signingOutWithDataWaitingAsksFirst() throws Exception {
        MainActivity main = startSignedIn("bob@example.org");
        // A night measured since the last sync, which was a moment ago.
        new SessionStorage(RuntimeEnvironment.getApplication()).saveFragment(night(new CalendarDate(20261215)));
        // Marks a sync as done just now; opening the profile syncs when none was made yet, so this
        // keeps the night waiting and the status reads accordingly.
        AppServices.getUserSettings().setLastSyncTime(System.currentTimeMillis());
        Activity profile = openProfile(main);
        TextView status = (TextView) profile.findViewById(R.id.text_backup_status);
        assertEquals(profile.getString(R.string.cloud_data_waiting_to_be_backed_up), status.getText().toString());
        assertFalse(profile.findViewById(R.id.text_all_data_backed_up).isShown());
        assertFalse(profile.findViewById(R.id.text_no_internet_connection).isShown());
        ConnectivityManager connectivity = (ConnectivityManager) profile.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Drops the active network and broadcasts the connectivity change, which the open profile
        // listens for to show the no-connection line.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppLauncher.idle();
        assertTrue(profile.findViewById(R.id.text_no_internet_connection).isShown());

        profile.findViewById(R.id.btn_sign_in).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(profile.getString(R.string.alert_data_waiting_to_be_backed_up), shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppLauncher.idle();
        assertEquals("bob@example.org", AppServices.getCloudManager().getUserAccessData().userEmail);

        profile.findViewById(R.id.btn_sign_in).performClick();
        // The positive button confirms; afterwards the stored access data and the phone's nights
        // are gone.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppLauncher.idle();
        assertNull(AppServices.getUserSettings().getCloudUserAccessData());
        assertTrue(AppServices.getMeasurementManager().getSleepSessions().isEmpty());
    }

    @Test
    public void aGoalAndAudiencesChangedInTheProfileReachTheServerOnTheNextSync() throws Exception {
        MainActivity main = startSignedIn("cid@example.org");
        Activity profile = openProfile(main);
        // Opening the profile syncs (none was made yet), which brings the account's profile down.
        AppLauncher.idleUntil(() -> AppServices.getUserSettings().getLastSyncTime() != 0
                && !AppServices.getCloudManager().isSyncPending());
        AppLauncher.idle();

        SeekBar goal = (SeekBar) profile.findViewById(R.id.seek_bar_sleep_time);
        // Six steps down from the goal the account came with. The wait below treats 8 hours as
        // that goal, so each step is five minutes and the result reads 7 h 30 min.
        goal.setProgress(goal.getProgress() - 6);
        assertEquals(profile.getString(R.string.format_sleep_time, 7, 30),
                ((TextView) profile.findViewById(R.id.sleep_time_goal)).getText().toString());
        ViewGroup audiences = (ViewGroup) profile.findViewById(R.id.sleep_couching_tips_container);
        // Clicking rows 0 and 2 toggles them; the server must end up holding only shift_workers.
        audiences.getChildAt(0).findViewById(R.id.checkbox).performClick();
        audiences.getChildAt(2).findViewById(R.id.checkbox).performClick();

        // Counted before leaving the profile, so the check below sees exactly the events that
        // leaving adds.
        int goalEvents = analyticsEvents("Sleep goal");
        profile.onBackPressed();
        AppLauncher.close(profile, main);
        // The change is reported to analytics once.
        assertEquals(goalEvents + 1, analyticsEvents("Sleep goal"));
        // A one-element array lets the lambda hand the fetched user data out; idleUntil polls
        // until the server holds a goal other than 8 hours.
        JsonObject[] stored = new JsonObject[1];
        AppLauncher.idleUntil(() -> (stored[0] = server.userData(server.users().get("cid@example.org")))
                .get("sleep_time_goal").getAsInt() != 8 * 3600);
        // 7 * 3600 + 30 * 60 = 27000 seconds.
        assertEquals(7 * 3600 + 30 * 60, stored[0].get("sleep_time_goal").getAsInt());
        Set<String> sent = new HashSet<>();
        stored[0].getAsJsonArray("tip_audiences").forEach(audience -> sent.add(audience.getAsString()));
        assertEquals(new HashSet<>(Arrays.asList("shift_workers")), sent);
    }

    /** The profile's own lines: version, current sensor and its setup, licenses and supporters. */
    @Test
    public void theProfileShowsTheVersionSensorLicensesAndSupporters() throws Exception {
        // Skipping the welcome and setting a last used sensor lets the launch reach MainActivity,
        // and the profile names that sensor.
        AppServices.getUserSettings().setShouldShowWelcomeScreen(false);
        AppServices.getUserSettings().setLastUsedSensor(new SensorIdentifier("00:11:22:33:44:55", "Bed sensor", false));
        Activity profile = openProfile(AppLauncher.find(AppLauncher.launch(), MainActivity.class));
        assertEquals(profile.getString(R.string.version, "1.0", "1"),
                ((TextView) profile.findViewById(R.id.version)).getText().toString());
        assertEquals(profile.getString(R.string.current_sensor) + " Bed sensor",
                ((TextView) profile.findViewById(R.id.current_sensor)).getText().toString());
        assertEquals(profile.getString(R.string.reconfigure), ((TextView) profile.findViewById(R.id.reconfigure)).getText().toString());
        profile.findViewById(R.id.reconfigure).performClick();
        // Reconfigure starts WizardActivity; the test reads the started intent rather than opening
        // the wizard.
        assertEquals(WizardActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

        profile.findViewById(R.id.licenses).performClick();
        Activity licenses = AppLauncher.next();
        assertEquals(raw(R.raw.notice), ((TextView) licenses.findViewById(R.id.text_licenses)).getText().toString());
        AppLauncher.screenshot(licenses, "profile-licenses");

        profile.findViewById(R.id.thanks_supporters).performClick();
        Activity supporters = AppLauncher.next();
        ViewGroup list = (ViewGroup) supporters.findViewById(R.id.supporters_container);
        // One row per line of the supporters resource, in the same order.
        String[] names = raw(R.raw.supporters).split("\n");
        assertEquals(names.length, list.getChildCount());
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], ((TextView) list.getChildAt(i).findViewById(R.id.supporter_title)).getText().toString());
        }
    }

    /** Signs in through the form that is showing and waits for its screen to close. */
    private static void signIn(Activity activity, String email) throws InterruptedException {
        ((EditText) activity.findViewById(R.id.text_email)).setText(email);
        ((EditText) activity.findViewById(R.id.text_password)).setText("secret1");
        // The password matches the one createAccount uses; the wait ends only once the form's
        // activity is finishing.
        activity.findViewById(R.id.btn_send_credentials).performClick();
        AppLauncher.idleUntil(activity::isFinishing);
    }

    /** Opens the profile from the calendar's user menu. */
    private static Activity openProfile(MainActivity main) {
        // clickMenuItem fires the options item as a tap would; AppLauncher.next then gives the
        // activity that was started.
        shadowOf(main).clickMenuItem(R.id.action_user);
        return AppLauncher.next();
    }

    /** Starts the app with an account signed in. */
    private static MainActivity startSignedIn(String email) {
        // The sign-in state must be in place before the launch so the first screen is
        // MainActivity, not the welcome.
        signedIn(email);
        return AppLauncher.find(AppLauncher.launch(), MainActivity.class);
    }

    /**
     * Counts the recorded analytics events whose "event" name equals name; optString gives an
     * empty string when the name is missing, so such events never match.
     */
    private static int analyticsEvents(String name) {
        int count = 0;
        for (JSONObject event : MixpanelAPI.getInstance(RuntimeEnvironment.getApplication(), "YOUR_MIXPANEL_TOKEN").events) {
            count += event.optString("event").equals(name) ? 1 : 0;
        }
        return count;
    }

    private static String raw(int id) throws IOException {
        // Reads the whole raw resource as UTF-8; try-with-resources closes the stream even when
        // reading fails.
        try (InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(id)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static Session night(CalendarDate date) {
        double start = 1781553600;
        // Sleep lasts 28000 seconds from start, inside a session range from 100 seconds before it
        // to 30000 seconds after start; the event gives the night a total sleep score of 87.5.
        Session night = new Session(start, start + 28000, start - 100, start + 30000, date, "Europe/Helsinki");
        night.putEvent("total_sleep_score", new Reading(87.5f));
        return night;
    }
}
