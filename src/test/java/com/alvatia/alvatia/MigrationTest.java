/*
 * Checks the start-up migration from end to end. The test writes preferences in the older layout
 * into the same files the running app uses. It then starts a second application object on those
 * files so that its onCreate migrates them, and checks the results through AppServices and through
 * the profile screen. startAgain has to run after the old values are committed and before any
 * check, because only onCreate moves them.
 */
package com.alvatia.alvatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.alvatia.alvatia.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

/**
 * Preferences written by an older version are moved when the app starts: the sleep-time goal and
 * tip audiences into the user data, the sync times into the user settings.
 */
@RunWith(RobolectricTestRunner.class)
public class MigrationTest {

    /**
     * Name of the user preferences file; each of the older version's keys in it starts with
     * OLD_USER_KEY.
     */
    private static final String USER = "com.alvatia.alvatia.User";
    private static final String OLD_USER_KEY = "com.alvatia.alvatia.model.User.key.";
    private static final String CLOUD = "com.alvatia.framework.cloud.cloudmanager.CloudManagerSharedPrefs";

    @Test
    public void preferencesOfAnOlderVersionAreMovedAtStart() {
        Context context = RuntimeEnvironment.getApplication();
        // What the older version left: no user data file yet, its own keys in the user file.
        context.getSharedPreferences("com.alvatia.framework.user.UserDataStorage", Context.MODE_PRIVATE).edit().clear().commit();
        // A minute before now, in milliseconds, so the migrated sync time is a real past time that
        // must come through unchanged.
        long lastSync = System.currentTimeMillis() - 60000;
        context.getSharedPreferences(USER, Context.MODE_PRIVATE).edit().clear()
                .putBoolean(OLD_USER_KEY + "SHOULD_SHOW_WELCOME_SCREEN", false)
                .putInt(OLD_USER_KEY + "SLEEP_TIME_GOAL_SECONDS", 27000)
                .putStringSet(OLD_USER_KEY + "TIP_AUDIENCES", new HashSet<>(Arrays.asList("athletes", "shift_workers")))
                .putBoolean(OLD_USER_KEY + "FIRST_TIME_USER_AUDIENCES_ACCESSED", false)
                .commit();
        // The cloud manager's file prefixes its keys with its own name plus ".key."; after the
        // migration this file must be empty.
        context.getSharedPreferences(CLOUD, Context.MODE_PRIVATE).edit()
                .putLong(CLOUD + ".key.LAST_SYNC_TIME", lastSync)
                .putString(CLOUD + ".key.LATEST_SLEEPS_UPDATED_TIME", "1781553600.25")
                .commit();

        startAgain(context);
        assertEquals(lastSync, AppServices.getUserSettings().getLastSyncTime());
        assertEquals("1781553600.25", AppServices.getUserSettings().getLatestSleepsUpdatedTime());
        assertFalse(AppServices.getUserDataStorage().isPersonalInfoUploaded());
        assertEquals(Collections.emptyMap(), context.getSharedPreferences(CLOUD, Context.MODE_PRIVATE).getAll());
        // Moved keys may not stay in the user file under any prefix. Keys that were not moved,
        // such as the welcome flag, may stay, and that flag being false is what lets the launch
        // below reach MainActivity.
        for (String key : context.getSharedPreferences(USER, Context.MODE_PRIVATE).getAll().keySet()) {
            assertFalse(key, key.matches(".*(SLEEP_TIME_GOAL_SECONDS|TIP_AUDIENCES|FIRST_TIME_USER_AUDIENCES_ACCESSED)"));
        }

        MainActivity main = AppLauncher.find(AppLauncher.launch(), MainActivity.class);
        shadowOf(main).clickMenuItem(R.id.action_user);
        Activity profile = AppLauncher.next();
        // 27000 seconds is 7.5 hours, so the goal reads as 7 h 30 min.
        assertEquals(profile.getString(R.string.format_sleep_time, 7, 30),
                ((TextView) profile.findViewById(R.id.sleep_time_goal)).getText().toString());
        ViewGroup audiences = (ViewGroup) profile.findViewById(R.id.sleep_couching_tips_container);
        // The migrated set held two audiences, so of the three rows the first is unchecked and the
        // other two are checked.
        boolean[] checked = {false, true, true};
        for (int i = 0; i < checked.length; i++) {
            assertEquals(checked[i], ((CheckBox) audiences.getChildAt(i).findViewById(R.id.checkbox)).isChecked());
        }
    }

    /** Starts the app afresh on the same files, as Robolectric starts it for a test. */
    private static void startAgain(Context context) {
        TestAlvatiaApplication app = new TestAlvatiaApplication();
        // attachBaseContext is protected, hence the reflection; giving the new app the running
        // app's base context makes it read and write the same preference files.
        ReflectionHelpers.callInstanceMethod(ContextWrapper.class, app, "attachBaseContext",
                ClassParameter.from(Context.class, ((ContextWrapper) context).getBaseContext()));
        app.onCreate();
    }
}
