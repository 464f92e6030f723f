package com.a.a;

import android.content.Context;

/**
 * Stand-in for the crash-reporting SDK's entry point, under the name the app calls it by. It keeps
 * what it is given in memory and sends nothing anywhere.
 */
public final class d {

    public static Context context;
    public static String deviceId;
    public static String userId;
    public static String userEmail;

    private d() {
    }

    /** Starts crash reporting for the application. */
    public static void a(Context applicationContext) {
        context = applicationContext;
    }

    /** Sets the device id attached to reports. */
    public static void c(String id) {
        deviceId = id;
    }

    /** Sets the user id attached to reports. */
    public static void d(String id) {
        userId = id;
    }

    /** Sets the user e-mail attached to reports. */
    public static void e(String email) {
        userEmail = email;
    }
}
