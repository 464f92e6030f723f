/*
 * Stores nights through SessionStorage, as the app does, then opens MainActivity through Nights.
 * It checks the pager, its title strip, menu actions and the activities that get started. Page
 * positions follow the stored dates in ascending order. Several tests rely on
 * TestAlvatiaApplication resetting the storage size and the service's static date before each
 * test.
 */
package com.alvatia.alvatia.ui.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alvatia.alvatia.AlvatiaService;
import com.alvatia.alvatia.AppLauncher;
import com.alvatia.alvatia.AppServices;
import com.alvatia.alvatia.R;
import com.alvatia.alvatia.ui.MainActivity;
import com.alvatia.alvatia.ui.measurement.MeasurementActivity;
import com.alvatia.alvatia.ui.timeline.Timeline;
import com.alvatia.framework.codec.CalendarDate;
import com.alvatia.framework.data.Session;
import com.alvatia.framework.measurement.StoredSessionData;
import com.alvatia.framework.storage.SessionStorage;
import com.alvatia.sensor.SensorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The calendar over nights stored as the app stores them: the no-measurement screen and starting
 * to sleep with its checks, page titles and gaps, Home, reused pages and the summary's coaching
 * marks.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Taken once per test instance; every stored date is an offset from it.
     */
    private final CalendarDate today = CalendarDate.now();

    @Test
    public void startSleepingFromTheNoMeasurementScreenOpensTheMeasurement() throws Exception {
        // With Bluetooth on, Start sleeping needs no Bluetooth prompt; with no nights stored, the
        // no-measurement screen shows instead of the pager.
        SensorManager.getInstance().enableBluetooth();
        MainActivity main = Nights.openCalendar();
        assertTrue(main.findViewById(R.id.no_measurement_screen).isShown());
        assertFalse(main.findViewById(R.id.view_pager).isShown());

        main.findViewById(R.id.btn_start_sleeping).performClick();
        assertEquals(MeasurementActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Starting to sleep finishes the calendar.
        assertTrue(main.isFinishing());
    }

    @Test
    public void startSleepingAsksAboutLowStorageThenTurnsBluetoothOn() throws Exception {
        // 10 MB free, under the 20 MB a night needs.
        ShadowStatFs.registerStats(context.getFilesDir(), 2560, 2560, 2560);
        MainActivity main = Nights.openCalendar();
        main.findViewById(R.id.btn_start_sleeping).performClick();
        // The storage check comes first; going on with the positive button leads to the Bluetooth
        // check, since Bluetooth is off in this test.
        AlertDialog storage = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.storage_dialog_title), shadowOf(storage).getTitle());

        storage.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppLauncher.idle();
        AlertDialog bluetooth = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.bluetooth_turned_off), shadowOf(bluetooth).getTitle());
        // In this dialog the negative button is the one that requests Bluetooth, and the calendar
        // stays open.
        bluetooth.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppLauncher.idle();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(main).getNextStartedActivity().getAction());
        assertFalse(main.isFinishing());
    }

    @Test
    public void titlesNameTheDayAndGapIconsMarkMissingNights() throws Exception {
        // Four dates: four days ago, yesterday, today and tomorrow. The first title is the
        // formatted date, the next two are Yesterday and Today, and tomorrow's night is titled
        // Naps.
        store(today.plusDays(-4), today.plusDays(-1), today, today.plusDays(1));
        MainActivity main = Nights.openCalendar();
        ViewPager pager = (ViewPager) main.findViewById(R.id.view_pager);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            titles.append(pager.getAdapter().getPageTitle(i)).append('|');
        }
        assertEquals(new SimpleDateFormat("EEE d MMM", Locale.ENGLISH).format(today.plusDays(-4).toCalendar().getTime())
                + "|Yesterday|Today|Naps|", titles.toString());

        // On yesterday's tab the left drawable is the gap icon, because the nights three and two
        // days ago are missing. The right one is the blank gap icon, because today follows
        // directly. Compound drawables come as left, top, right, bottom, hence indices 0 and 2.
        Nights.pageTo(main, 1);
        Drawable[] icons = ((TextView) ((PagerTabStrip) main.findViewById(R.id.pager_tab_strip)).getChildAt(1))
                .getCompoundDrawables();
        // Constant states are compared because each getDrawable call gives a new Drawable object.
        assertSame(main.getResources().getDrawable(R.drawable.icon_calendar_gap).getConstantState(),
                icons[0].getConstantState());
        assertSame(main.getResources().getDrawable(R.drawable.icon_calendar_gap_blank).getConstantState(),
                icons[2].getConstantState());
    }

    @Test
    public void homeGoesBackToTheLastNight() throws Exception {
        store(today.plusDays(-2), today.plusDays(-1), today);
        MainActivity main = Nights.openCalendar();
        // From the first page, Home returns to position 2, the latest of the three nights.
        Nights.pageTo(main, 0);

        shadowOf(main).clickMenuItem(android.R.id.home);
        assertEquals(2, ((ViewPager) main.findViewById(R.id.view_pager)).getCurrentItem());
    }

    @Test
    public void aCurrentNightThatIsNoLongerStoredGivesWayToTheLastNight() throws Exception {
        // The service keeps the date of the night it measured; sign-out removed that night and
        // another account's nights came down.
        ReflectionHelpers.setStaticField(AlvatiaService.class, "currentSleepDate", today);
        // Neither stored night is today, so the pager opens on position 1, yesterday's night, and
        // Home also goes there.
        store(today.plusDays(-4), today.plusDays(-1));
        MainActivity main = Nights.openCalendar();
        ViewPager pager = (ViewPager) main.findViewById(R.id.view_pager);
        assertEquals(1, pager.getCurrentItem());

        Nights.pageTo(main, 0);
        shadowOf(main).clickMenuItem(android.R.id.home);
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void aReusedPageShowsTheScoreAndAmountAgain() throws Exception {
        // A copy of the planned night that keeps only its times, date and time zone and no events,
        // so its page has no score to show.
        Session planned = Nights.planned(today.plusDays(-4));
        new SessionStorage(context).saveFragment(new Session(planned.getStartTime(), planned.getEndTime(),
                planned.getSessionRangeStart(), planned.getSessionRangeEnd(), planned.getDate(), planned.getTimeZone()));
        store(today.plusDays(-3), today.plusDays(-2), today.plusDays(-1), today);
        MainActivity main = Nights.openCalendar();
        assertFalse(Nights.pageTo(main, 0).findViewById(R.id.score_label).isShown());
        // Paging to the far end and then to 2, 1 and 3 makes the pager hand dropped pages to other
        // nights; each must show its own score and hours again.
        Nights.pageTo(main, 4);

        // The pager pools the pages it drops; paging on to night 2 gives night 0's page to night 1.
        for (int position : new int[] {2, 1, 3}) {
            View page = Nights.pageTo(main, position);
            assertTrue(page.findViewById(R.id.score_label).isShown());
            assertTrue(page.findViewById(R.id.hours).isShown());
        }
    }

    @Test
    public void aNightBoundAgainWhileItsTimelineLoadsShowsOneTimeline() throws Exception {
        // A reused page goes back to a night whose first timeline is still on its way.
        CalendarTimelinePage section = new CalendarTimelinePage(context);
        StoredSessionData night = new StoredSessionData(Nights.planned(today), Collections.emptyList());
        // Binding the same night twice in a row, before the first timeline has loaded, must not
        // add a second timeline.
        section.bindData(night);
        section.bindData(night);
        // Waits two seconds of wall-clock time, not looper time, so any pending load has had time
        // to finish and add its view.
        long end = System.currentTimeMillis() + 2000;
        Nights.await(() -> System.currentTimeMillis() > end);

        ViewGroup container = (ViewGroup) section.getView().findViewById(R.id.timeline_container);
        int timelines = 0;
        for (int i = 0; i < container.getChildCount(); i++) {
            // Counts only Timeline children, because the container may hold other views too.
            timelines += container.getChildAt(i) instanceof Timeline ? 1 : 0;
        }
        assertEquals(1, timelines);
    }

    @Test
    public void theSummaryCoachingMarksShowOnce() throws Exception {
        // One night and the welcome skipped, so the launch shows the calendar on the summary page.
        store(today);
        AppServices.getUserSettings().setShouldShowWelcomeScreen(false);
        List<Activity> opened = AppLauncher.launch();
        Nights.shownPage(AppLauncher.find(opened, MainActivity.class));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The coaching marks are started from the shown page; if something was started, it is
        // opened and added to the list so find can see it.
        if (next != null) {
            opened.addAll(AppLauncher.open(next));
        }
        CoachingMarksActivity shown = AppLauncher.find(opened, CoachingMarksActivity.class);
        assertEquals(CoachingMarksActivity.ScreenType.SUMMARY,
                shown.getIntent().getSerializableExtra(CoachingMarksActivity.EXTRA_SCREEN_TYPE));
        ((ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0).performClick();
        assertTrue(shown.isFinishing());

        // A second launch must start nothing and leave MainActivity on top, because the marks show
        // only once.
        opened = AppLauncher.launch();
        Nights.shownPage(AppLauncher.find(opened, MainActivity.class));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(MainActivity.class, AppLauncher.top(opened).getClass());
    }

    private void store(CalendarDate... dates) throws Exception {
        for (CalendarDate date : dates) {
            new SessionStorage(context).saveFragment(Nights.planned(date));
        }
    }
}
