/*
 * Simulates a user running the app under Robolectric, where started activities and services are
 * only queued. open drains the queue of started activities, building and setting up each one, and
 * startServices does the same for services. finish, close, next, toBackground and toForeground
 * move activities through their lifecycle as Android would. All state is static: controllers
 * records each activity opened since the last launch in opening order, and services holds one
 * instance per service class for the current application. Every step ends with idle, which runs
 * the main looper's pending work, and idleUntil repeats that while other threads finish.
 */
package com.alvatia.alvatia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.PixelCopy;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Runs the app in Robolectric as a user's taps would: starts it from the manifest's launcher
 * entry, opens each activity the app starts, hands results back to the activities that asked for
 * them, and takes screenshots.
 */
public final class AppLauncher {

    /** The activities opened since the app's last launch, the newest last. */
    private static final Map<Activity, ActivityController<?>> controllers = new LinkedHashMap<>();

    private AppLauncher() {
    }

    /** Starts the app from its launcher entry and gives the activities it opened, the top last. */
    public static List<Activity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        // Clearing forgets the activities of an earlier launch, so latest and the lifecycle calls
        // see only this launch's activities.
        controllers.clear();
        return open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Opens the activity of an intent, then each activity that the ones opened start in turn. */
    public static List<Activity> open(Intent intent) {
        startServices();
        List<Activity> opened = new ArrayList<>();
        opened.add(start(intent));
        // getNextStartedActivity removes each intent it returns, and activities started while
        // another is set up join the queue. The loop therefore ends only when nothing more was
        // started. A first start, for example, yields MainActivity with the welcome last.
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            opened.add(start(next));
        }
        return opened;
    }

    public static Activity top(List<Activity> opened) {
        // open always adds at least one activity, so the list it returns is never empty.
        return opened.get(opened.size() - 1);
    }

    /** The services the app started, by class name, and the app they run in. */
    private static final Map<String, Service> services = new LinkedHashMap<>();
    private static Application servicesApp;

    /** The app's running service of the given type. */
    public static <T extends Service> T service(Class<T> type) {
        // Draining the queue first makes a service that was requested but not yet built available
        // here. A type that was never started gives null.
        startServices();
        return type.cast(services.get(type.getName()));
    }

    /**
     * Creates and starts the services the app asked for (Robolectric only records the request),
     * each once per app, as Android does.
     */
    public static void startServices() {
        // Robolectric gives each test a new application, so a different application means the
        // stored services belong to an earlier test and are dropped.
        if (servicesApp != RuntimeEnvironment.getApplication()) {
            servicesApp = RuntimeEnvironment.getApplication();
            services.clear();
        }
        for (Intent intent; (intent = shadowOf(servicesApp).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            // A service that is already built only gets onStartCommand again, as a repeated
            // startService does on Android.
            if (!services.containsKey(name)) {
                try {
                    services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get());
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            services.get(name).onStartCommand(intent, 0, services.size());
        }
        idle();
    }

    /** The opened activity of the given type. */
    public static <T extends Activity> T find(List<Activity> opened, Class<T> type) {
        for (Activity activity : opened) {
            if (type.isInstance(activity)) {
                return type.cast(activity);
            }
        }
        throw new AssertionError("No " + type.getSimpleName() + " was opened");
    }

    /**
     * Ends an activity that has finished: its result goes to the activity that asked for it, which
     * comes to the front again; whatever that starts is opened. Gives the activity on top.
     */
    public static Activity finish(Activity finished, Activity caller) {
        // The caller gets the finished activity's own intent as the request, together with its
        // result code and data. The finished activity itself is not paused or destroyed here.
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        idle();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return next != null ? top(open(next)) : caller;
    }

    /** The newest opened activity of the given type that has not finished. */
    public static <T extends Activity> T latest(Class<T> type) {
        T latest = null;
        // controllers iterates in opening order, so the last unfinished match is the newest. For
        // example, with two MainActivity instances where the older one is finishing, the newer one
        // is returned.
        for (Activity activity : controllers.keySet()) {
            if (type.isInstance(activity) && !activity.isFinishing()) {
                latest = type.cast(activity);
            }
        }
        if (latest == null) {
            throw new AssertionError("No " + type.getSimpleName() + " is open");
        }
        return latest;
    }

    /** Opens the activity the app started last (and whatever that starts), and gives the top one. */
    public static Activity next() {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next == null) {
            throw new AssertionError("No activity was started");
        }
        return top(open(next));
    }

    /**
     * Ends an activity that has finished (by Back or by itself) as Android does: it pauses, the
     * activity below comes to the front again, and the finished one stops and is destroyed.
     */
    public static Activity close(Activity finished, Activity below) {
        if (!finished.isFinishing()) {
            throw new AssertionError(finished.getClass().getSimpleName() + " has not finished");
        }
        // The order matches Android: the finished activity pauses before the one below resumes,
        // and it stops and is destroyed only after that. An activity that was not opened through
        // this class has no controller and fails here.
        controllers.get(finished).pause();
        controllers.get(below).pause().resume();
        controllers.get(finished).stop().destroy();
        idle();
        return below;
    }

    /** The user leaves the app: the activities that finished are destroyed, the others stop. */
    public static void toBackground() {
        for (Map.Entry<Activity, ActivityController<?>> opened : controllers.entrySet()) {
            // Activities already destroyed by close are skipped, so they are not paused or stopped
            // a second time.
            if (!opened.getKey().isDestroyed()) {
                opened.getValue().pause().stop();
                if (opened.getKey().isFinishing()) {
                    opened.getValue().destroy();
                }
            }
        }
        idle();
    }

    /** The user comes back to the app: its activities start again. */
    public static void toForeground() {
        for (Map.Entry<Activity, ActivityController<?>> opened : controllers.entrySet()) {
            if (!opened.getKey().isDestroyed()) {
                // Assumes toBackground stopped each activity first, since restart is the step out
                // of the stopped state.
                opened.getValue().restart().resume();
            }
        }
        idle();
    }

    /** Idles the main looper until the condition holds, while other threads (the network) work. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // The condition is tested before each pass, so one that already holds returns without
        // idling. The 10 ms sleep lets network threads post their results to the looper, and the
        // wait fails after 20 seconds.
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out");
            }
            idle();
        }
    }

    /**
     * Writes the activity's window as the device draws it (hardware rendering, where each view
     * draws on a canvas of its own size) to target/screens/&lt;name&gt;.png.
     */
    public static File screenshot(Activity activity, String name) throws IOException {
        // Idling first lets pending layout and drawing work run before the window is measured.
        idle();
        View root = activity.getWindow().getDecorView();
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        // Measuring and laying out the decor view at exactly the display's size gives the capture
        // a full-screen frame, even if the window has not been laid out yet.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The render mode property is set before PixelCopy.request so that Robolectric copies with
        // hardware rendering. The copy's callback does nothing, because the copy completes when
        // the main looper, which the Handler runs on, is idled.
        System.setProperty("robolectric.pixelCopyRenderMode", "hardware");
        PixelCopy.request(activity.getWindow(), bitmap, result -> { }, new Handler(Looper.getMainLooper()));
        idle();
        File file = new File("target/screens", name + ".png");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // setup() takes the activity through create, start, post-create, resume and becoming
            // visible, as an activity opened by the user would go.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            Activity activity = controller.get();
            // Registering the controller lets latest, close and the background calls find this
            // activity later.
            controllers.put(activity, controller);
            idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
