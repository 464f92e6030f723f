/*
 * Drives the calendar's night screens the way a user would and checks what they show against each
 * night's stored analysis. Before each test, Nights stores a measured night and a downloaded
 * planned night, signs in and opens the calendar. The calendar's pager then holds the planned
 * night at position 0 and the measured one at 1, with the measured one in view. Tests tap or page
 * through Nights' helpers, which run the main looper until a page or an opened activity is ready.
 * They compare texts, drawn pixels, started intents and server records. Expected values for the
 * measured night are read back from the app's services, and those for the planned night are fixed
 * numbers traced from Nights.planned.
 */
package com.alvatia.alvatia.ui.calendar;

import static com.alvatia.alvatia.ui.calendar.Nights.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuffColorFilter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alvatia.alvatia.AppLauncher;
import com.alvatia.alvatia.AppServices;
import com.alvatia.alvatia.R;
import com.alvatia.alvatia.WithCloud;
import com.alvatia.alvatia.ui.MainActivity;
import com.alvatia.alvatia.ui.timeline.Timeline;
import com.alvatia.framework.codec.CalendarDate;
import com.alvatia.framework.measurement.StoredSessionData;
import com.alvatia.framework.tips.Tip;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A night's screens as a user runs them, over a night measured from the simulated bed sensor
 * and a planned night of three days ago, downloaded from the cloud replacement. The screen is
 * tall, so that a screenshot holds a whole page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2400dp")
public class NightScreensTest extends WithCloud {

    /**
     * Set relative to the day the tests run, so the expected page title and the date sent with
     * feedback move with the clock.
     */
    private static final CalendarDate PLANNED = CalendarDate.now().plusDays(-3);


    /**
     * Date of the night measured from the simulated sensor, as Nights gave it; its analysis and
     * tips are read back through the app's services to build expected values.
     */
    private CalendarDate measured;
    private MainActivity main;
    /**
     * The calendar's pager; its adapter gives the page count and the page titles.
     */
    private ViewPager pager;

    @Before
    public void openTheCalendar() throws Exception {
        // Runs before the calendar opens, so both nights are stored and the user is signed in when
        // openCalendar checks whether the pager is shown; only then does it wait for a page and
        // dismiss the coaching marks.
        measured = Nights.measuredAndDownloaded(server, PLANNED);
        main = Nights.openCalendar();
        pager = (ViewPager) main.findViewById(R.id.view_pager);
    }

    @Test
    public void theMeasuredNightsPageShowsEachCard() throws Exception {
        // The page in view right after opening is the measured night, so every expectation here
        // comes from its analysis rather than from fixed numbers.
        View page = Nights.shownPage(main);
        AppLauncher.screenshot(main, "night-measured");
        StoredSessionData night = AppServices.getMeasurementManager().getAnalysis(measured);
        // The label shows the score cut to its whole part, as the cast does: 84.6 would show as
        // 84.
        assertEquals(String.valueOf((int) value(night, "total_sleep_score")), text(page, R.id.score_label));
        // Time asleep is the sum of the two stage durations in seconds, split into hours and
        // leftover minutes; for the planned night 22800 + 2100 = 24900 s gives 6 h 55 min.
        int asleep = (int) (value(night, "stage_duration_S") + value(night, "stage_duration_R"));
        assertEquals(asleep / 3600 + " h " + asleep % 3600 / 60 + " min",
                text(page, R.id.hours) + " h " + text(page, R.id.minutes) + " min");
        // The heart rate is rounded to the nearest beat, while respiration keeps one decimal: 57.4
        // shows as 57 and 14.26 as 14.3.
        assertEquals(Math.round(value(night, "resting_heart_rate")), Integer.parseInt(text(page, R.id.bpm_value)));
        assertTrue(page.findViewById(R.id.heartrate_curve_plot).isShown());
        assertEquals(String.format("%.1f", value(night, "average_respiration_rate")), text(page, R.id.respiration_value));
        // The tip card shows the first tip the tips manager holds for the night.
        Tip tip = AppServices.getTipsManager().getTipsForDay(measured).get(0);
        assertEquals(tip.getTitle(), text(page, R.id.tip_title));
        assertTrue(page.findViewById(R.id.feedback_button).isShown());
    }

    @Test
    public void theFamilyCardOpensItsAddress() throws Exception {
        Nights.shownPage(main).findViewById(R.id.family_button).performClick();
        // The shadow application records the intent the tap started instead of opening it, so the
        // intent is read back from there.
        Intent browse = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals("https://family.example", browse.getDataString());
    }

    @Test
    public void pagingReachesEachNight() throws Exception {
        // One page per stored night: the downloaded planned night and the measured one.
        assertEquals(2, pager.getAdapter().getCount());

        // Position 0 holds the planned night, whose expected texts below are fixed numbers traced
        // from Nights.planned.
        View page = Nights.pageTo(main, 0);
        AppLauncher.screenshot(main, "night-downloaded");
        // The page title is the night's date as short weekday, day of month and short month,
        // formatted in English.
        assertEquals(new SimpleDateFormat("EEE d MMM", Locale.ENGLISH).format(PLANNED.toCalendar().getTime()),
                pager.getAdapter().getPageTitle(0));
        // 84.6 shows as 84; 24900 s asleep is 6 h 55 min, about 86.5% of the 28800 s target, shown
        // as 86%.
        assertEquals("84", text(page, R.id.score_label));
        assertEquals("6 55 86%", text(page, R.id.hours) + " " + text(page, R.id.minutes) + " "
                + text(page, R.id.sleep_goal_percentage));
        // The labels are what the app shows for a resting rate of 57.4 beside a short-term 54, and
        // a respiration of 14.26 beside a short-term 14.
        assertEquals("57 A little higher than usual", text(page, R.id.bpm_value) + " " + text(page, R.id.heart_rate_label));
        assertEquals("14.3 Your usual level", text(page, R.id.respiration_value) + " "
                + text(page, R.id.respiration_rate_label));

        // The measured night sits at position 1, and its label again shows its score cut to the
        // whole part.
        assertEquals(String.valueOf((int) value(AppServices.getMeasurementManager().getAnalysis(measured),
                "total_sleep_score")), text(Nights.pageTo(main, 1), R.id.score_label));
    }

    @Test
    public void theTimelineDrawsStagesAndAnnotations() throws Exception {
        // The timeline is the container's first child; it is drawn into a bitmap of its own size
        // so its colours can be counted off screen.
        ViewGroup container = (ViewGroup) Nights.pageTo(main, 0).findViewById(R.id.timeline_container);
        Timeline timeline = (Timeline) container.getChildAt(0);
        Bitmap drawn = Bitmap.createBitmap(timeline.getWidth(), timeline.getHeight(), Bitmap.Config.ARGB_8888);
        timeline.draw(new Canvas(drawn));
        // Only exact ARGB matches count, so each stage colour needs a band of more than 100
        // pixels.
        for (int color : new int[] {R.color.timeline_in_bed, R.color.timeline_sleep, R.color.timeline_restless_sleep,
                R.color.timeline_away_from_bed}) {
            assertTrue(count(drawn, main.getResources().getColor(color)) > 100);
        }

        List<String> annotations = new ArrayList<>();
        // The timeline's entries are private, so reflection reads each entry's view and collects
        // its visible texts in layout order.
        for (Object entry : ReflectionHelpers.<List<?>>getField(timeline, "entries")) {
            texts(ReflectionHelpers.getField(entry, "view"), annotations);
        }
        // Traced from Nights.planned: bed at 23:10, asleep at minute 15, snoring spells of 420 s
        // and 300 s (12 min), restless spans of 20 and 15 min, one away spell, the alarm at minute
        // 445 (6.35) and the last stage change at minute 460 (6.50).
        assertEquals("[To bed 11.10 pm, Fell asleep in 15 min, Snoring 12 min, Restless 35 min, Away from bed 1 time, "
                + "Alarm 6.35 am, Snoozed 1 time, Got up 6.50 am]", annotations.toString());
    }

    @Test
    public void theScoreOpensItsBreakdownWithTheTotal() throws Exception {
        // Tapping the score circle on the planned night's page opens that night's breakdown.
        Nights.pageTo(main, 0).findViewById(R.id.image_charge_circle).performClick();
        Activity breakdown = Nights.opened();
        AppLauncher.screenshot(breakdown, "breakdown");

        ViewGroup rows = (ViewGroup) breakdown.findViewById(R.id.breakdown_items_container);
        List<String> shown = new ArrayList<>();
        // Rows without a score view are skipped; each kept row gives its title, its score and the
        // hex ARGB of the colour filter on the score's background.
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView score = (TextView) rows.getChildAt(i).findViewById(R.id.score);
            if (score != null) {
                PorterDuffColorFilter color = (PorterDuffColorFilter) score.getBackground().getColorFilter();
                shown.add(text(rows.getChildAt(i), R.id.title) + " " + score.getText() + " "
                        + Integer.toHexString(color.getColor()));
            }
        }
        // The planned night's parts 43.2, 18.3, 15.1 and 8.0 show as 43, 18, 15 and 8, which add
        // up to the total of 84.
        assertEquals("[Sleep amount 43 ff2c7fa0, Time asleep in bed 18 ff3c8a2e, Restful sleep 15 ff7048b8, "
                + "Falling asleep 8 ffa0651a]", shown.toString());
        assertEquals("84", text(breakdown.getWindow().getDecorView(), R.id.total_score));

        // A measured night's parts add up to the score its card shows.
        View page = Nights.pageTo(main, 1);
        page.findViewById(R.id.image_charge_circle).performClick();
        assertEquals(text(page, R.id.score_label), text(Nights.opened().getWindow().getDecorView(), R.id.total_score));
    }

    @Test
    public void aTipOfTheNightOpens() throws Exception {
        // The tip is read before the tap, so the details screen is checked against the same first
        // tip that the card shows.
        Tip tip = AppServices.getTipsManager().getTipsForDay(measured).get(0);
        ((View) Nights.shownPage(main).findViewById(R.id.tip_title).getParent()).performClick();
        Activity details = Nights.opened();
        AppLauncher.screenshot(details, "tip");
        // Tapping the card opens the tip's details screen, which shows the full text as well as
        // the title.
        assertEquals(TipDetailsActivity.class, details.getClass());
        assertEquals(tip.getTitle(), text(details.getWindow().getDecorView(), R.id.tip_title));
        assertEquals(tip.getText(), text(details.getWindow().getDecorView(), R.id.tip_description));
    }

    @Test
    public void feedbackReachesTheServerWithTheNight() throws Exception {
        // Feedback is sent from the planned night's page, so the server must record that night's
        // date with it.
        Nights.pageTo(main, 0).findViewById(R.id.feedback_button).performClick();
        Activity feedback = Nights.opened();
        // The feedback screen shows the signed-in account's address.
        assertEquals(Nights.EMAIL, text(feedback.getWindow().getDecorView(), R.id.email_address));
        ((TextView) feedback.findViewById(R.id.mail_message)).setText("Woke up at three");
        AppLauncher.screenshot(feedback, "feedback");

        // Sending shows the progress bar at once; await then runs the looper until the screen
        // finishes, and the server checks below rely on that.
        shadowOf(feedback).clickMenuItem(R.id.action_send);
        assertTrue(feedback.findViewById(R.id.progressbar_horizontal).isShown());
        Nights.await(feedback::isFinishing);
        // The server keys users by address, and its feedback list is read from the end so that the
        // newest entry is checked.
        String user = server.users().get(Nights.EMAIL);
        JsonObject sent = server.feedback().get(server.feedback().size() - 1).json;
        assertEquals("Woke up at three", sent.get("feedback_text").getAsString());
        assertEquals(PLANNED.toString(), sent.get("date").getAsString());
        // The planned night, uploaded by Nights, must also be among the user's nights on the
        // server.
        assertTrue(server.nights(user).stream().anyMatch(night -> night.get("date").getAsString().equals(PLANNED.toString())));
    }

    @Test
    public void shareSendsTheNightsTextToAPickedApp() throws Exception {
        // A stand-alone app that accepts plain-text sends, so the share dialog has exactly one
        // choice.
        ComponentName notes = Nights.install("org.example.notes", "Notes");
        Map<String, View> apps = Nights.shareChoices(main);
        assertEquals("[Notes]", apps.keySet().toString());

        // Picking the row starts the send intent aimed at that app's activity.
        apps.get("Notes").performClick();
        AppLauncher.idle();
        Intent shared = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(notes, shared.getComponent());
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        // The share text uses the rounded score and picks its wording by whether the score reaches
        // 80.
        int score = Math.round(value(AppServices.getMeasurementManager().getAnalysis(measured), "total_sleep_score"));
        assertEquals(text(Nights.shownPage(main), R.id.score_label), String.valueOf(score));
        assertEquals(main.getString(R.string.share_text, score, main.getString(score >= 80
                ? R.string.share_text_quite_good : R.string.share_text_needs_improvement)),
                shared.getStringExtra(Intent.EXTRA_TEXT));
        // The dialog is closed once an app has been picked.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Reads one named value of the night's analysis as a float.
     */
    private static float value(StoredSessionData night, String name) {
        return night.getValue(name).getValue();
    }

    /**
     * Counts pixels whose ARGB value equals the colour exactly, scanning every row, so the cost
     * grows with the bitmap's area.
     */
    private static int count(Bitmap bitmap, int color) {
        int count = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                count += bitmap.getPixel(x, y) == color ? 1 : 0;
            }
        }
        return count;
    }

    /** The texts of the shown text views under a view, in order. */
    private static void texts(View view, List<String> texts) {
        // A view that is not VISIBLE hides its whole subtree, so nothing below it is collected.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // TextView subclasses count as text and are not descended into; groups are walked child by
        // child in index order.
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
