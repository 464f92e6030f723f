/*
 * Logger printer that turns every error and warning into an analytics event with message,
 * location, stack trace and version code and also sends it to the crash reporter, while only debug
 * messages reach the Android log. Other priorities are dropped.
 */
package com.alvatia.alvatia;

import android.content.Context;

import com.alvatia.framework.codec.AndroidLogPrinter;
import com.alvatia.framework.codec.AppInfo;
import com.alvatia.framework.codec.LogFacade;
import com.alvatia.framework.codec.LogFacade.Attribute;
import com.alvatia.framework.codec.Logger;
import com.alvatia.framework.codec.StackTraces;

public class CrashReportingLogger extends AndroidLogPrinter {

    private String versionCode;

    public CrashReportingLogger(Context context) {
        // Read once at construction and attached to every reported event.
        versionCode = AppInfo.getVersionCode(context);
    }

    @Override
    public void println(int priority, String location, String message,
            Throwable throwable) {
        // Priority 4 is an error, 3 a warning
        if (priority == Logger.LEVEL_ERROR || priority == Logger.LEVEL_WARNING) {
            String priorityString = (priority == Logger.LEVEL_WARNING) ? "Warning" : "Error";
            // Null parts become empty strings so every event carries all five attributes.
            String messageText = (message != null) ? message : "";
            String locationText = (location != null) ? location: "";
            String exceptionText = (throwable != null) ? StackTraces.stackTraceToString(throwable) : "";

            LogFacade.logEvent("Error",
                    new Attribute("Priority", priorityString),
                    new Attribute("Message", messageText),
                    new Attribute("Location", locationText),
                    new Attribute("Stacktrace", exceptionText),
                    new Attribute("VersionCode", versionCode));

            if (throwable != null) {
                com.crashreporter.core.CrashReporter.reportException(throwable);
            } else {
                // Without a throwable the message is wrapped in a new Exception so the crash
                // reporter still gets a stack trace from this point.
                com.crashreporter.core.CrashReporter.reportException(new Exception(message));
            }
        }
        // Errors and warnings are not printed to the log; only debug messages go to the parent
        // printer.
        if (priority == Logger.LEVEL_DEBUG) {
            super.println(priority, location, message, throwable);
        }
    }
}
