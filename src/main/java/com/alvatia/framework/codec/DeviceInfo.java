/*
 * Synchronized so two first calls in one process cannot each make and store a different id.
 */
package com.alvatia.framework.codec;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * An id for this install: a random UUID made on first use and kept in the app's preferences.
 */
public final class DeviceInfo {

    private static final String PREFS = "com.alvatia.framework.codec.DeviceInfo";
    private static final String KEY_DEVICE_ID = "deviceId";

    private DeviceInfo() {
    }

    public static synchronized UUID getDeviceId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_DEVICE_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            // commit writes before returning, so the id is stored before it is used. Clearing the
            // app's data gives a new id on the next call.
            prefs.edit().putString(KEY_DEVICE_ID, id).commit();
        }
        return UUID.fromString(id);
    }
}
