package com.crashreporter.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the crash reporter's exception call. Reported exceptions are kept in memory; nothing
 * is sent anywhere.
 */
public final class CrashReporter {

    public static final List<Throwable> reported =
            Collections.synchronizedList(new ArrayList<Throwable>());

    private CrashReporter() {
    }

    public static void reportException(Throwable throwable) {
        reported.add(throwable);
    }
}
