/*
 * Every call queries the package manager or Build again; nothing is cached. getBuildNumber and
 * getAppBuild both return the version code, and a failed lookup of the app's own package becomes
 * an unchecked IllegalStateException.
 */
package com.alvatia.framework.codec;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Version, build and device strings of the installed app, read from the package manager and
 * android.os.Build.
 */
public final class AppInfo {

    private AppInfo() {
    }

    public static String getVersionName(Context context) {
        return getPackageInfo(context).versionName;
    }

    public static String getVersionCode(Context context) {
        // The int code is turned into its decimal string.
        return String.valueOf(getPackageInfo(context).versionCode);
    }

    public static String getBuildNumber(Context context) {
        return getVersionCode(context);
    }

    public static String getAppBuild(Context context) {
        return getVersionCode(context);
    }

    /**
     * "name (code)", the form stored with each recording.
     */
    public static String getAppVersion(Context context) {
        // For example, version name 2.1 and code 45 give "2.1 (45)".
        return getVersionName(context) + " (" + getVersionCode(context) + ")";
    }

    public static String getLocale(Context context) {
        // The locale's toString, such as en_US.
        return context.getResources().getConfiguration().locale.toString();
    }

    public static String getHardwareModel() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getSoftwareVersion() {
        return "Android " + Build.VERSION.RELEASE + " (" + Build.DISPLAY + ")";
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            // Flags 0 asks for the basic package info only, enough for the version name and code.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("The app's own package is not installed", e);
        }
    }
}
