/*
 * Follows the first starts of the app through AppLauncher. A first launch ends with the welcome
 * CloudActivity on top. Back on it lets the next launch open MainActivity with the calendar and
 * its coaching marks above it. A third launch ends on MainActivity, so the marks were shown only
 * once.
 */
package com.alvatia.alvatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.alvatia.alvatia.ui.MainActivity;
import com.alvatia.alvatia.ui.calendar.CoachingMarksActivity;
import com.alvatia.alvatia.ui.cloud.CloudActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void firstStartShowsTheWelcomeAndAStartAfterItTheCalendar() {
        Activity welcome = AppLauncher.top(AppLauncher.launch());
        assertEquals(CloudActivity.class, welcome.getClass());
        assertNotNull(welcome.findViewById(R.id.create_account));

        // Back alone is enough for later launches to skip the welcome; no account is created in
        // this test.
        welcome.onBackPressed();
        List<Activity> opened = AppLauncher.launch();
        MainActivity main = AppLauncher.find(opened, MainActivity.class);
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("com.alvatia.alvatia.ui.calendar.CalendarFragment.TAG"));
        assertTrue(main.findViewById(R.id.btn_start_sleeping).isShown());
        // With no night measured yet, the calendar's coaching marks show over it, once.
        assertEquals(CoachingMarksActivity.class, AppLauncher.top(opened).getClass());
        assertEquals(MainActivity.class, AppLauncher.top(AppLauncher.launch()).getClass());
    }
}
