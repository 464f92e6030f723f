/*
 * Builds the app state the calendar tests need and drives the screens that show it.
 * measuredAndDownloaded is the entry point. When the server has no such user, it signs in, uploads
 * a planned night and wipes local data. It then signs in again so that a sync downloads the
 * planned night. On the first call it measures a night from the simulated sensor and keeps that
 * night and its tips in static fields for later calls. openCalendar, pageTo, shownPage, opened and
 * shareChoices walk the screens, and all of them rely on await, which advances the main looper's
 * clock until a condition holds. The other helpers build session channels, register a share target
 * and read texts out of view trees.
 */
package com.alvatia.alvatia.ui.calendar;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alvatia.alvatia.AppLauncher;
import com.alvatia.alvatia.AppServices;
import com.alvatia.alvatia.R;
import com.alvatia.alvatia.WithCloud;
import com.alvatia.alvatia.ui.MainActivity;
import com.alvatia.alvatia.ui.cloud.CloudActivity;
import com.alvatia.framework.cloud.CloudTask;
import com.alvatia.framework.cloud.cloudapi.model.CloudAccessToken;
import com.alvatia.framework.codec.CalendarDate;
import com.alvatia.framework.data.Channel;
import com.alvatia.framework.data.Reading;
import com.alvatia.framework.data.Sample;
import com.alvatia.framework.data.Session;
import com.alvatia.framework.storage.SessionStorage;
import com.alvatia.framework.tips.Tip;
import com.alvatia.framework.tips.TipSelection;
import com.alvatia.sensor.SensorIdentifier;
import com.alvatia.sensor.SensorManager;
import com.alvatia.stubs.cloud.CloudServer;
import com.alvatia.stubs.sensor.SimulatedBedSensor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

/**
 * The nights the calendar tests show, and the waits for the screens that show them. A short night
 * is measured from the simulated bed sensor once, with the app's services running; later tests
 * store that night and its tips again as the app stored them. A planned night goes to the cloud
 * replacement through the app's own upload, and a sign-in downloads it.
 */
final class Nights {

    /**
     * The account used by every test; the feedback screen shows it and the server's users are
     * looked up by it.
     */
    static final String EMAIL = "sleeper@example.org";
    private static final String PASSWORD = "secret1";
    /**
     * Length of the simulated night; times 60 it gives the 1800 s used for both the sensor wait
     * and the measurement start.
     */
    private static final int MINUTES = 30;
    /**
     * Extra whose presence marks the event that carries the measured night's date as an int.
     */
    private static final String SLEEP_DATE = "com.alvatia.framework.measurement.MeasurementManager.extra.SLEEP_DATE";

    /**
     * Kept across calls once measured, so the slow measurement runs only on the first call; null
     * until then.
     */
    private static Session measured;
    private static List<Tip> measuredTips;

    private Nights() {
    }

    /**
     * Both nights as the app holds them once a night was measured and a sign-in downloaded the
     * planned night of the given date; the user stays signed in. Gives the measured night's date.
     */
    static CalendarDate measuredAndDownloaded(CloudServer server, CalendarDate plannedDate) throws Exception {
        SessionStorage storage = new SessionStorage(RuntimeEnvironment.getApplication());
        // Only when the server has no user for the address: sign in through login, save the
        // planned night locally, sync it up, then clear local data so the planned night can only
        // come back by download.
        if (!server.users().containsKey(EMAIL)) {
            signIn(AppServices.getCloudManager().login(EMAIL, PASSWORD));
            storage.saveFragment(planned(plannedDate));
            sync();
            AppServices.clearUserData();
        }
        // Later calls store the night and tips kept from the first call, before the sync below, so
        // local storage holds both nights again.
        if (measured != null) {
            storage.saveFragment(measured);
            AppServices.getTipsManager().saveTipsForDay(new TipSelection(measuredTips, 1), measured.getDate());
        }
        // Signs in by token request and syncs, which brings the planned night down from the
        // server.
        signIn(AppServices.getCloudManager().requestToken(EMAIL, PASSWORD));
        sync();
        // On the first call, measuring runs after the sync, and the stored fragment and tips are
        // then read back as the app saved them, so later calls can save the same objects.
        if (measured == null) {
            CalendarDate date = measure();
            measured = storage.getFragment(date);
            measuredTips = AppServices.getTipsManager().getTipsForDay(date);
        }
        return measured.getDate();
    }

    /** Signs in as the sign-in screen does once the service gave a token. */
    private static void signIn(CloudTask<CloudAccessToken> signIn) {
        // Blocks until the task's observable completes and takes its last token; an observable
        // that emits nothing makes last throw.
        WithCloud.signIn(signIn.execute().toBlocking().last(), EMAIL);
    }

    /** Runs the app's cloud sync to its end. */
    private static void sync() throws Exception {
        List<Intent> finished = new ArrayList<>();
        Context context = RuntimeEnvironment.getApplication();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                finished.add(intent);
            }
        };
        // Registered before the sync starts, so the finished broadcast cannot arrive unheard;
        // await runs the looper until one has come, and unregistering keeps later syncs from
        // adding to this list.
        context.registerReceiver(receiver, new IntentFilter(
                "com.alvatia.framework.cloud.cloudmanager.CloudManager.action.CLOUD_SYNC_FINISHED"));
        AppServices.syncCloud();
        await(() -> !finished.isEmpty());
        context.unregisterReceiver(receiver);
    }

    /**
     * Measures a night from the simulated sensor through the app's measurement manager, with the
     * app's services running as the system runs them, and waits until the app has analysed it and
     * synced. Gives the night's date.
     */
    private static CalendarDate measure() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AppLauncher.startServices();
        SensorManager.getInstance().enableBluetooth();
        // Installs the simulated sensor for a 30-minute night; it is uninstalled once the events
        // are in.
        SimulatedBedSensor sensor = SimulatedBedSensor.install(false).minutes(MINUTES);
        List<Intent> events = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                events.add(intent);
            }
        };
        // One receiver and one list collect three kinds of event: sensor found and analysis
        // finished arrive as local broadcasts, sync finished as a global one, so the receiver must
        // be unregistered from both.
        IntentFilter filter = new IntentFilter(SensorManager.ACTION_SENSOR_AVAILABLE);
        filter.addAction("com.alvatia.alvatia.AlvatiaService.action.ANALYSIS_DID_FINISH");
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        context.registerReceiver(receiver, new IntentFilter(
                "com.alvatia.framework.cloud.cloudmanager.CloudManager.action.CLOUD_SYNC_FINISHED"));
        SensorManager.getInstance().startScan();
        // Gives the scan twenty seconds of looper time; the first event must then be the sensor
        // found, and remove(0) throws if none came.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        SensorIdentifier found = SensorIdentifier.parse(events.remove(0).getStringExtra(SensorManager.EXTRA_SENSOR));
        // Reading here is the measurement package's class, named in full because the data
        // package's Reading is imported; it is given the night's length in seconds.
        AppServices.getMeasurementManager().start(found, new com.alvatia.framework.measurement.Reading(MINUTES * 60, 0));
        // Waits until the sensor has served the full night before stopping.
        await(() -> sensor.nightSeconds() >= MINUTES * 60);
        AppServices.getMeasurementManager().stop();
        // After stopping, analysis finished and sync finished both arrive, in either order.
        await(() -> events.size() == 2);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        context.unregisterReceiver(receiver);
        SimulatedBedSensor.uninstall();
        // Picks whichever event carries the date extra; getIntExtra's default of 0 applies only if
        // neither does.
        Intent finished = events.get(events.get(0).hasExtra(SLEEP_DATE) ? 0 : 1);
        return new CalendarDate(finished.getIntExtra(SLEEP_DATE, 0));
    }

    /**
     * A planned night of the given date, in bed from 23:10 the evening before to 06:50: asleep
     * from 23:25 with restless spells, away from bed once at 02:10, snoring twice, an alarm at
     * 06:35 snoozed once, and the analysis' values for it.
     */
    static Session planned(CalendarDate date) {
        TimeZone zone = TimeZone.getDefault();
        Calendar evening = date.plusDays(-1).toCalendar();
        evening.setTimeZone(zone);
        evening.set(Calendar.HOUR_OF_DAY, 23);
        evening.set(Calendar.MINUTE, 10);
        // Bed time in seconds floored to a whole minute: millis divided by 1000 and by 60 in long
        // arithmetic, then times 60, so every sample falls on a whole minute.
        double bed = evening.getTimeInMillis() / 1000 / 60 * 60;
        // Times are in seconds: bed + 15 min, bed + 450 min (06:40), bed - 60 s and bed + 460 min
        // (06:50).
        Session night = new Session(bed + 15 * 60, bed + 450 * 60, bed - 60, bed + 460 * 60, date, zone.getID());
        // Stage letters at minutes after bed; each char widens to a double and is cast back to its
        // int code for uint8. The spans from minute 120 to 140 and from 300 to 315 make 35 min,
        // matching stage_duration_R of 2100 s.
        night.putChannel("sleep_stages", channel("uint8", bed, 0, 'W', 15, 'S', 120, 'R', 140, 'S', 180, 'A', 190, 'W',
                200, 'S', 300, 'R', 315, 'S', 450, 'W', 460, 'G'));
        night.putChannel("sleep_cycles", channel("float32", bed, 15, 0.2, 75, 0.9, 135, 0.3, 200, 0.8, 260, 0.2,
                330, 0.9, 400, 0.3, 450, 0.6));
        // Two snoring spells, at minutes 60 and 240, lasting 420 s and 300 s.
        night.putChannel("snoring_episodes", channel("float32", bed, 60, 420, 240, 300));
        night.putChannel("alarm_event", channel("uint8", bed, 445, 0, 446, 1, 455, 2));
        // Thirty minute and rate pairs: minute = 15 + i*15/2 for even i runs 15, 30, ... 450, one
        // every 15 minutes.
        double[] curve = new double[60];
        for (int i = 0; i < curve.length; i += 2) {
            int minute = 15 + i * 15 / 2;
            curve[i] = minute;
            // Only minute 180 (02:10, the away spell) falls in [180, 195) and gets -1; the rest
            // follow 62 - 8 sin(minute/70), between 54 and 70.
            curve[i + 1] = minute >= 180 && minute < 195 ? -1 : 62 - 8 * Math.sin(minute / 70.0);
        }
        night.putChannel("heart_rate_curve", channel("float32", bed, curve));
        // The event values the screens read: 84.6 shows as a score of 84, and the parts 43.2,
        // 18.3, 15.1 and 8.0 become the breakdown rows.
        for (Object[] event : new Object[][] {{"total_sleep_score", 84.6f}, {"score_duration", 43.2f},
                {"score_efficiency", 18.3f}, {"score_restfulness", 15.1f}, {"score_latency", 8.0f},
                {"stage_duration_S", 22800f}, {"stage_duration_R", 2100f}, {"stage_duration_W", 2100f},
                {"stage_duration_A", 600f}, {"sleep_time_target", 28800f}, {"resting_heart_rate", 57.4f},
                {"short_term_resting_heart_rate", 54f}, {"average_respiration_rate", 14.26f},
                {"short_term_average_respiration_rate", 14f}}) {
            night.putEvent((String) event[0], new Reading((Float) event[1]));
        }
        night.addFlag("snoring");
        return night;
    }

    /** A channel from pairs of minutes after bed time and payloads. */
    private static Channel channel(String format, double bed, double... minutesAndPayloads) {
        // Minutes and payloads must alternate, since an odd count reads past the end and throws.
        // Each sample's time is bed + minutes*60 seconds; uint8 payloads become Integer and any
        // other format becomes Float.
        List<Sample> samples = new ArrayList<>();
        for (int i = 0; i < minutesAndPayloads.length; i += 2) {
            double payload = minutesAndPayloads[i + 1];
            samples.add(new Sample(bed + minutesAndPayloads[i] * 60,
                    format.equals("uint8") ? (Number) (int) payload : (Number) (float) payload));
        }
        return new Channel(samples, format);
    }

    /**
     * Opens the app on the calendar, past the welcome (its Back), and gives the main screen. With a
     * night to show, it waits for the night's page and taps away the coaching marks over it.
     */
    static MainActivity openCalendar() throws InterruptedException {
        List<Activity> opened = AppLauncher.launch();
        // A launch may land on the cloud screen; Back leaves it, and a second launch reaches the
        // main screen.
        if (AppLauncher.top(opened) instanceof CloudActivity) {
            AppLauncher.top(opened).onBackPressed();
            opened = AppLauncher.launch();
        }
        MainActivity main = AppLauncher.find(opened, MainActivity.class);
        // With no nights the pager is hidden, and there is then neither a page nor coaching marks
        // to wait for.
        if (main.findViewById(R.id.view_pager).isShown()) {
            shownPage(main);
            // Opens the activity the main screen started once its page was ready, if there is one,
            // so the coaching marks can be found and their overlay tapped away.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                opened.addAll(AppLauncher.open(next));
            }
            Activity marks = AppLauncher.find(opened, CoachingMarksActivity.class);
            ((ViewGroup) marks.findViewById(android.R.id.content)).getChildAt(0).performClick();
        }
        return main;
    }

    /** Pages the calendar to the night at the position and gives its page as shownPage does. */
    static View pageTo(Activity main, int position) throws InterruptedException {
        ((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(position, false);
        // setCurrentItem without smooth scrolling jumps straight to the page, so the page in view
        // is found as soon as it is bound.
        return shownPage(main);
    }

    /** The page the calendar shows, once its night is bound and its timeline is drawn. */
    static View shownPage(Activity main) throws InterruptedException {
        ViewPager pager = (ViewPager) main.findViewById(R.id.view_pager);
        // The array lets the lambda store its match; it is cleared on every poll, so a page found
        // in an earlier poll never leaks through.
        View[] page = new View[1];
        await(() -> {
            page[0] = null;
            for (int i = 0; i < pager.getChildCount(); i++) {
                View child = pager.getChildAt(i);
                // The page in view is the child whose left edge equals the pager's scroll offset;
                // the tab strip is also a child and is excluded.
                if (child.getId() != R.id.pager_tab_strip && child.getLeft() == pager.getScrollX()) {
                    page[0] = child;
                }
            }
            // Ready once the loading bar is gone and either the no-data screen shows or the
            // timeline has finished loading.
            return page[0] != null && page[0].findViewById(R.id.progress_bar).getVisibility() == View.GONE
                    && (page[0].findViewById(R.id.no_data_screen).isShown()
                    || !page[0].findViewById(R.id.timeline_progress_bar).isShown());
        });
        return page[0];
    }

    /** Installs an app with an activity that takes plain text, as a share target. */
    static ComponentName install(String packageName, String label) throws Exception {
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        // Registers the package with its label in Robolectric's package manager, then adds an
        // activity under it named after the package plus .Share.
        shadowOf(packageManager).installPackage(info);
        ComponentName component = new ComponentName(packageName, packageName + ".Share");
        shadowOf(packageManager).addActivityIfNotPresent(component);
        // The filter matches a share intent: the send action, the default category and plain text,
        // so the share dialog lists this activity.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        shadowOf(packageManager).addIntentFilterForActivity(component, filter);
        return component;
    }

    /** The activity the last tap started, opened. */
    static Activity opened() {
        // Idles first so that the tap's start has been recorded, then opens that intent and gives
        // the top activity.
        AppLauncher.idle();
        return AppLauncher.top(AppLauncher.open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()));
    }

    static String text(View root, int id) {
        // Throws if the id is absent under the root or its view is not a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Opens the share dialog from the calendar's menu and gives its app rows by their labels. */
    static Map<String, View> shareChoices(Activity main) {
        shadowOf(main).clickMenuItem(R.id.action_share);
        AppLauncher.idle();
        // A LinkedHashMap keeps the rows in the order they are found on screen.
        Map<String, View> rows = new LinkedHashMap<>();
        rows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), rows);
        return rows;
    }

    private static void rows(View view, Map<String, View> rows) {
        // A clickable view holding a text view is a row keyed by that text, and its own children
        // are not walked; a repeated label replaces the earlier row's view in place.
        if (view.hasOnClickListeners() && view.findViewById(R.id.text) != null) {
            rows.put(((TextView) view.findViewById(R.id.text)).getText().toString(), view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                rows(((ViewGroup) view).getChildAt(i), rows);
            }
        }
    }

    /** Runs the main looper, its clock included, until the condition holds (at most a minute). */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // A wall-clock deadline of one minute, so a condition that never holds fails the test with
        // a timeout instead of hanging.
        long deadline = System.currentTimeMillis() + 60000;
        // The condition is checked before any idling, so one that already holds returns at once.
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // Each round advances the looper's clock by 50 ms, running posts and timers that fall
            // due, then sleeps 10 ms of real time so background threads can post their results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }
}
