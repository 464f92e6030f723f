/*
 * Robolectric tests of a night's calendar summary: whether the heart-rate curve is drawn, its hour
 * labels, redrawing the score pie, the text each share target receives, and feedback that fails to
 * send. Before any test runs, a stub cloud server is started, its URL is put in a system property,
 * and the server is stopped at once, so every cloud call in the class fails. After the class, the
 * property is cleared. Most tests save a planned night for today, open the calendar and click
 * through it, idling the app with AppLauncher. The two hourLabels helpers build a synthetic night,
 * draw its plot on a canvas that records text instead of painting it, and return only the hour
 * labels.
 */
package com.alvatia.alvatia.ui.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.TextView;

import com.alvatia.alvatia.AppLauncher;
import com.alvatia.alvatia.R;
import com.alvatia.alvatia.ui.ErrorDialogActivity;
import com.alvatia.alvatia.ui.MainActivity;
import com.alvatia.alvatia.ui.heartrate.HeartRateCurveData;
import com.alvatia.alvatia.ui.heartrate.HeartRateCurvePlotView;
import com.alvatia.alvatia.ui.heartrate.HeartRateCurveView;
import com.alvatia.alvatia.ui.view.SleepScoreView;
import com.alvatia.framework.codec.CalendarDate;
import com.alvatia.framework.data.Channel;
import com.alvatia.framework.data.Reading;
import com.alvatia.framework.data.Sample;
import com.alvatia.framework.data.Session;
import com.alvatia.framework.measurement.StoredSessionData;
import com.alvatia.framework.storage.SessionStorage;
import com.alvatia.stubs.cloud.CloudServer;
import com.facebook.UiLifecycleHelper;

import org.apache.http.message.BasicNameValuePair;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Rules of a night's summary: when the heart-rate curve is drawn, the score pie, the text each
 * share target gets, and feedback that can't be sent. The cloud replacement is down here.
 */
@RunWith(RobolectricTestRunner.class)
public class SummaryTest {

    /**
     * The Robolectric application context, used for views the tests build directly without an
     * activity.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The date the planned nights are saved under and that the synthetic sessions in hourLabels
     * carry.
     */
    private final CalendarDate today = CalendarDate.now();

    @BeforeClass
    public static void cloudIsDown() throws Exception {
        // The URL stays set after stop(), so it names a server that no longer answers, and sends
        // fail with a connection error rather than reaching a real service.
        CloudServer server = CloudServer.start();
        System.setProperty("alvatia.cloud.endpoint", server.url());
        server.stop();
    }

    @AfterClass
    public static void clearCloud() {
        // Clearing the property keeps the stopped endpoint from reaching other test classes that
        // run later in the same JVM.
        System.clearProperty("alvatia.cloud.endpoint");
    }

    @Test
    public void theHeartRateCurveIsDrawnOnlyWhenItsStretchesCoverMoreThanHalfTheNight() {
        Session night = Nights.planned(today);
        HeartRateCurveData whole = new HeartRateCurveData(new StoredSessionData(night, Collections.emptyList()));
        assertTrue(whole.isValid());
        // The full curve is split into two stretches by the away-from-bed gap described below.
        assertEquals(2, whole.getSegments().size());

        // Up to 03:10 the curve spans 3 h 45 min, but 30 min of it is the gap while away from bed:
        // 3 h 15 min of the 6 h 55 min asleep or awake in bed is not more than half.
        List<Sample> samples = night.getChannel("heart_rate_curve").getSamples();
        // A new Channel replaces the curve so the view sees only the shortened samples. With
        // coverage at or under half, the view hides its plot instead of drawing a partial curve.
        night.putChannel("heart_rate_curve", new Channel(samples.subList(0, 16), "float32"));
        HeartRateCurveView view = new HeartRateCurveView(context, null);
        view.setData(new StoredSessionData(night, Collections.emptyList()));
        assertEquals(View.GONE, view.findViewById(R.id.heartrate_curve_plot).getVisibility());

        // Two more samples push the covered time past half of the in-bed time, so the same night
        // becomes valid again.
        night.putChannel("heart_rate_curve", new Channel(samples.subList(0, 18), "float32"));
        assertTrue(new HeartRateCurveData(new StoredSessionData(night, Collections.emptyList())).isValid());
    }

    @Test
    public void heartRateHourLabelsNameTheirOwnGridLines() {
        // An 8-hour night from 23:25, and a night from 19:05 to 09:35 whose side margins pass an hour.
        assertEquals("[11, 12, 01, 02, 03, 04, 05, 06, 07]", hourLabels(23 * 60 + 25, 435).toString());
        // 19:05 plus 870 minutes ends at 09:35, so the labels step by two hours from 06 to 10.
        // Because the margins reach past 18:00 and 10:00, both of those grid lines are inside the
        // plot.
        assertEquals("[06, 08, 10, 12, 02, 04, 06, 08, 10]", hourLabels(19 * 60 + 5, 870).toString());
    }

    /**
     * Labels are read in the night's own zone, so 02 never appears between 01 and 03 because that
     * hour does not exist on the local clock.
     */
    @Test
    public void heartRateHourLabelsFollowTheClockChange() {
        // Berlin, 28 Mar 2026 22:25 CET to 06:40 CEST: the clocks go from 02:00 to 03:00.
        assertEquals("[10, 11, 12, 01, 03, 04, 05, 06, 07]",
                hourLabels(1774733100, 435, "Europe/Berlin").toString());
    }

    @Test
    public void aNewScoreRedrawsTheScorePie() {
        SleepScoreView pie = new SleepScoreView(context);
        pie.setScore(62);
        pie.layout(0, 0, 600, 600);
        // The first draw clears the view's dirty state, so the assertion below shows that setScore
        // itself invalidates the view.
        pie.draw(new Canvas(Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888)));

        pie.setScore(84);
        assertTrue(pie.isDirty());
    }

    @Test
    public void twitterAndFacebookGetTheirOwnText() throws Exception {
        // A saved planned night for today gives the calendar a page with a score of 85 to share.
        new SessionStorage(context).saveFragment(Nights.planned(today));
        // The apps are looked up later by the labels given here.
        Nights.install("com.twitter.android", "Twitter");
        Nights.install("com.facebook.katana", "Facebook");
        MainActivity main = Nights.openCalendar();
        // The same summary phrase is put into both the Twitter and the Facebook templates.
        String summary = main.getString(R.string.share_text_quite_good);

        // For Twitter, a send intent is started whose EXTRA_TEXT is the Twitter template filled
        // with the score and the summary.
        Nights.shareChoices(main).get("Twitter").performClick();
        AppLauncher.idle();
        assertEquals(main.getString(R.string.share_text_twitter, 85, summary),
                shadowOf(main).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        Map<String, View> apps = Nights.shareChoices(main);
        apps.get("Facebook").performClick();
        AppLauncher.idle();
        // For Facebook, no activity is started. The calendar fragment, found by its tag, gives a
        // pending call to its helper, which is read here by reflection to check the name text and
        // the share link.
        UiLifecycleHelper facebook = ReflectionHelpers.getField(main.getSupportFragmentManager().findFragmentByTag(
                "com.alvatia.alvatia.ui.calendar.CalendarFragment.TAG"), "facebookHelper");
        assertEquals(main.getString(R.string.share_text_facebook, 85, summary), facebook.pendingCall.name);
        assertEquals(main.getString(R.string.share_url), facebook.pendingCall.link);
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void aTargetPickedAfterTheScreenTurnsGetsTheText() throws Exception {
        new SessionStorage(context).saveFragment(Nights.planned(today));
        // The returned component is compared at the end with the component of the started intent.
        ComponentName notes = Nights.install("org.example.notes", "Notes");
        MainActivity main = Nights.openCalendar();
        Nights.shareChoices(main);

        // The screen turns with the share dialog open; the dialog is kept.
        main.recreate();
        AppLauncher.idle();
        ActivityController<MainActivity> turned = ReflectionHelpers.getField(shadowOf(main), "controller");
        Nights.shownPage(turned.get());
        // The target is found on the surviving dialog by a tag built from its package and class
        // name.
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag(
                new BasicNameValuePair(notes.getPackageName(), notes.getClassName())).performClick();
        AppLauncher.idle();
        // The intent is checked on the application, because the new activity, not the old one,
        // starts it.
        assertEquals(notes, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent());
        // The dialog must close once a target has been picked.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void feedbackWithABadAddressIsNotSentAndAFailedSendShowsTheErrorAndCanBeRetried() throws Exception {
        new SessionStorage(context).saveFragment(Nights.planned(today));
        Nights.shownPage(Nights.openCalendar()).findViewById(R.id.feedback_button).performClick();
        Activity feedback = Nights.opened();
        TextView message = (TextView) feedback.findViewById(R.id.mail_message);
        message.setText("Woke up at three");
        ((TextView) feedback.findViewById(R.id.email_address)).setText("sleeper-at-example");

        // An address that fails the check only shows a toast. The hidden progress bar shows that
        // no send started.
        shadowOf(feedback).clickMenuItem(R.id.action_send);
        assertEquals(feedback.getString(R.string.feedback_invalid_email), ShadowToast.getTextOfLatestToast());
        assertFalse(feedback.findViewById(R.id.progressbar_horizontal).isShown());

        ((TextView) feedback.findViewById(R.id.email_address)).setText("");
        // With the address empty the send starts, and the message field stays disabled while the
        // send runs.
        shadowOf(feedback).clickMenuItem(R.id.action_send);
        assertFalse(message.isEnabled());
        // A one-element array lets the lambda pass the started intent out, because a lambda can
        // capture only effectively final locals.
        Intent[] error = new Intent[1];
        // The cloud endpoint was stopped in setup, so the send fails and starts the error dialog
        // activity.
        Nights.await(() -> (error[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(ErrorDialogActivity.class.getName(), error[0].getComponent().getClassName());
        // After the failure the field is enabled again, progress is hidden and the screen stays
        // open, so the user can edit the message and send again.
        assertTrue(message.isEnabled());
        assertFalse(feedback.findViewById(R.id.progressbar_horizontal).isShown());
        assertFalse(feedback.isFinishing());
    }

    /** The hour labels that the heart-rate plot draws for a night (UTC) from the given minute of a day. */
    private List<String> hourLabels(int startMinute, int minutes) {
        // For example, 23:25 is 1405 minutes, which starts the night 84300 seconds after the base.
        return hourLabels(1765756800 + startMinute * 60, minutes, "UTC"); // 15 Dec 2025 00:00 UTC
    }

    /** The hour labels that the heart-rate plot draws for a night in the given zone from start (epoch s). */
    private List<String> hourLabels(double start, int minutes, String zone) {
        // Start and end are used for both pairs of times, and the zone sets which clock the labels
        // follow.
        Session night = new Session(start, start + minutes * 60, start, start + minutes * 60, today, zone);
        List<Sample> curve = new ArrayList<>();
        // Samples are 15 minutes apart and include both ends, so 435 minutes gives 30 samples. The
        // values vary between 55 and 65, so the rate axis has a range.
        for (int minute = 0; minute <= minutes; minute += 15) {
            curve.add(new Sample(start + minute * 60, (float) (55 + minute % 11)));
        }
        night.putChannel("heart_rate_curve", new Channel(curve, "float32"));
        // The stage durations give the in-bed time that the curve's coverage is measured against.
        // The curve spans the whole night, so it is drawn.
        night.putEvent("stage_duration_S", new Reading(minutes * 50));
        night.putEvent("stage_duration_W", new Reading(0));
        HeartRateCurvePlotView plot = new HeartRateCurvePlotView(context, null);
        plot.setCurveData(new HeartRateCurveData(new StoredSessionData(night, Collections.emptyList())));
        // The plot needs a laid-out size before it can place its grid lines and labels.
        plot.layout(0, 0, 3000, 300);
        List<String> texts = new ArrayList<>();
        // Only this drawText overload is overridden, and it records each string in drawing order
        // instead of painting it.
        plot.draw(new Canvas(Bitmap.createBitmap(3000, 300, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        });
        // The rate axis' three labels come first, the two markers' last.
        return texts.subList(3, texts.size() - 2);
    }
}
