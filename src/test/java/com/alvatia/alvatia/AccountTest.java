/*
 * Drives the account screens through AppLauncher the way a user would. Each test starts the app,
 * taps buttons on the welcome activity, and fills the e-mail and password fields with type. It
 * then waits for the answer to a request with awaitDialog or AppLauncher.idleUntil, because
 * requests end on other threads. The server field and the createAccount, stop and start helpers
 * come from WithCloud. The tests read server.users(), which maps e-mails to user ids, and
 * server.passwordResets(), which lists the resets sent, to check what reached the server.
 */
package com.alvatia.alvatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.alvatia.alvatia.ui.ErrorDialogActivity;
import com.alvatia.alvatia.ui.MainActivity;
import com.alvatia.alvatia.ui.cloud.CloudActivity;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * The welcome's jobs (create an account, sign in, forgot password, skip) through the app's
 * screens, against the cloud server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends WithCloud {

    @Test
    public void anAccountCreatedFromTheWelcomeReachesTheCalendar() throws Exception {
        List<Activity> opened = AppLauncher.launch();
        Activity welcome = AppLauncher.top(opened);
        welcome.findViewById(R.id.create_account).performClick();
        // Idling lets the work posted by the click run, so the sign-up form is shown before the
        // fields are typed.
        AppLauncher.idle();
        AppLauncher.screenshot(welcome, "account-sign-up");
        type(welcome, "ann@example.org", "secret1");
        welcome.findViewById(R.id.btn_send_credentials).performClick();
        // Sending the credentials finishes the welcome only after the server answers, so the main
        // looper is idled until that happens.
        AppLauncher.idleUntil(welcome::isFinishing);

        // The id the server assigned to the e-mail must be the same id the app stored as its cloud
        // user.
        String userId = server.users().get("ann@example.org");
        assertEquals(userId, AppServices.getUserSettings().getCloudUserAccessData().userId);
        // The user is known to analytics and to crash reports.
        MixpanelAPI analytics = MixpanelAPI.getInstance(welcome, "YOUR_MIXPANEL_TOKEN");
        assertEquals(userId, analytics.distinctId);
        assertEquals("ann@example.org", analytics.getPeople().properties.get("Email"));
        assertEquals(userId, com.a.a.d.userId);
        // Handing the welcome's result back to MainActivity is what makes MainActivity show the
        // calendar fragment that is checked next.
        AppLauncher.finish(welcome, AppLauncher.find(opened, MainActivity.class));
        assertNotNull(AppLauncher.latest(MainActivity.class).getSupportFragmentManager()
                .findFragmentByTag("com.alvatia.alvatia.ui.calendar.CalendarFragment.TAG"));
        // The sync that follows the sign-in ends well, and its time is kept.
        AppLauncher.idleUntil(() -> AppServices.getUserSettings().getLastSyncTime() != 0);
        // The account's profile came down with the app's default audience, which the profile ticks.
        shadowOf(AppLauncher.latest(MainActivity.class)).clickMenuItem(R.id.action_user);
        ViewGroup audiences = (ViewGroup) AppLauncher.next().findViewById(R.id.sleep_couching_tips_container);
        // Only the first audience row may be ticked. With three rows, for example, the expected
        // states are true, false, false.
        for (int i = 0; i < audiences.getChildCount(); i++) {
            assertEquals(i == 0, ((CompoundButton) audiences.getChildAt(i).findViewById(R.id.checkbox)).isChecked());
        }
    }

    @Test
    public void aWrongPasswordShowsTheInvalidCredentialsDialog() throws Exception {
        createAccount("bob@example.org");
        Activity welcome = openSignIn();
        type(welcome, "bob@example.org", "wrong");
        welcome.findViewById(R.id.btn_send_credentials).performClick();
        AlertDialog dialog = awaitDialog();

        assertEquals(welcome.getString(R.string.cloud_invalid_credentials), shadowOf(dialog).getMessage());
        AppLauncher.screenshot(welcome, "account-invalid-credentials");
        assertEquals(welcome.getString(R.string.cloud_retry), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        // A refused sign-in must leave the welcome open and store no access data; both are checked
        // only after the dialog has appeared.
        assertFalse(welcome.isFinishing());
        assertNull(AppServices.getCloudManager().getUserAccessData());
    }

    @Test
    public void anUnknownEmailInForgotPasswordShowsItsMessage() throws Exception {
        Activity welcome = openSignIn();
        welcome.findViewById(R.id.btn_forgot_password).performClick();
        AppLauncher.idle();
        ((EditText) welcome.findViewById(R.id.text_email)).setText("nobody@example.org");
        welcome.findViewById(R.id.btn_send_reset_email).performClick();

        assertEquals(welcome.getString(R.string.cloud_email_not_found), shadowOf(awaitDialog()).getMessage());
        // The server must record no reset for an e-mail that has no account.
        assertTrue(server.passwordResets().isEmpty());
    }

    @Test
    public void skipReachesTheCalendarAndTheNextStartStaysThere() throws Exception {
        List<Activity> opened = AppLauncher.launch();
        Activity welcome = AppLauncher.top(opened);
        AppLauncher.screenshot(welcome, "account-welcome");
        welcome.findViewById(R.id.skip).performClick();
        // The skip confirmation needs no request, so the dialog is read at once rather than
        // through awaitDialog.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(welcome.getString(R.string.cloud_skip_backup), shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppLauncher.idle();
        assertTrue(welcome.isFinishing());

        AppLauncher.finish(welcome, AppLauncher.find(opened, MainActivity.class));
        assertNotNull(AppLauncher.latest(MainActivity.class).findViewById(R.id.btn_start_sleeping));
        // A fresh launch after skipping must open no CloudActivity at all, which shows the choice
        // was kept.
        for (Activity activity : AppLauncher.launch()) {
            assertFalse(activity instanceof CloudActivity);
        }
        assertNull(AppServices.getCloudManager().getUserAccessData());
    }

    /**
     * The form's own checks come before any request; a known e-mail gets the reset sent; a taken
     * e-mail and a network failure have their messages.
     */
    @Test
    public void formChecksAndTheOtherErrorMessages() throws Exception {
        createAccount("cid@example.org");
        Activity welcome = openSignIn();
        // Each form pairs with the message at the same index: an empty e-mail, an e-mail with
        // nothing after the @, then an empty password. Each case is caught before any request is
        // made, so the toast is read without waiting.
        String[][] forms = {{"", "x"}, {"cid@", "x"}, {"cid@example.org", ""}};
        int[] messages = {R.string.cloud_enter_your_email, R.string.cloud_email_is_incorrect, R.string.cloud_enter_your_password};
        for (int i = 0; i < forms.length; i++) {
            type(welcome, forms[i][0], forms[i][1]);
            welcome.findViewById(R.id.btn_send_credentials).performClick();
            assertEquals(welcome.getString(messages[i]), ShadowToast.getTextOfLatestToast());
        }

        welcome.findViewById(R.id.btn_forgot_password).performClick();
        AppLauncher.idle();
        ((EditText) welcome.findViewById(R.id.text_email)).setText("cid@example.org");
        welcome.findViewById(R.id.btn_send_reset_email).performClick();
        AlertDialog sent = awaitDialog();
        assertEquals(welcome.getString(R.string.cloud_email_with_instructions_sent, "cid@example.org"), shadowOf(sent).getMessage());
        sent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppLauncher.idle();
        // Confirming the sent dialog leaves a view that has the forgot-password button, the one
        // the reset flow started from.
        assertNotNull(welcome.findViewById(R.id.btn_forgot_password));

        // Back leaves the sign-in form, so the create-account button can be reached.
        welcome.onBackPressed();
        AppLauncher.idle();
        welcome.findViewById(R.id.create_account).performClick();
        AppLauncher.idle();
        type(welcome, "cid@example.org", "other");
        welcome.findViewById(R.id.btn_send_credentials).performClick();
        assertEquals(welcome.getString(R.string.cloud_username_already_exists), shadowOf(awaitDialog()).getMessage());

        // With the server stopped, the same filled form is sent again. The failure starts
        // ErrorDialogActivity rather than showing a dialog on the welcome, so the test waits for
        // that start and then opens it.
        stop();
        try {
            welcome.findViewById(R.id.btn_send_credentials).performClick();
            AppLauncher.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
            Activity error = AppLauncher.next();
            assertTrue(error instanceof ErrorDialogActivity);
            assertEquals(welcome.getString(R.string.cloud_network_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        } finally {
            // Restarting in finally keeps the server running even when an assertion in the block
            // above fails.
            start();
        }
    }

    /** Starts the app and opens the welcome's sign-in form. */
    private static Activity openSignIn() {
        Activity welcome = AppLauncher.top(AppLauncher.launch());
        welcome.findViewById(R.id.sign_in).performClick();
        AppLauncher.idle();
        return welcome;
    }

    /**
     * Sets both fields on every call, so an empty string clears whatever a previous form left
     * there.
     */
    private static void type(Activity activity, String email, String password) {
        ((EditText) activity.findViewById(R.id.text_email)).setText(email);
        ((EditText) activity.findViewById(R.id.text_password)).setText(password);
    }

    /** Waits for the answer to a request and gives the dialog it shows. */
    private static AlertDialog awaitDialog() throws InterruptedException {
        // Remembering the dialog that was latest before the request keeps an older dialog from
        // being taken as the answer. The wait ends only when a newer dialog is showing, or fails
        // after idleUntil's 20 seconds.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        AppLauncher.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
