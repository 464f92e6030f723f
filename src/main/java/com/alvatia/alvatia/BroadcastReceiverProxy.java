/*
 * Adds a registration flag to an Android broadcast receiver so subclasses only see broadcasts
 * delivered while registered. onReceive is final and forwards to handleReceive only when the flag
 * is set, and register, unregister and the flag check share one lock.
 */
package com.alvatia.alvatia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * BroadcastReceiverProxy wraps BroadcastReceiver subclass to provide external isRegistered flag.
 */
public abstract class BroadcastReceiverProxy extends BroadcastReceiver {

    private boolean registered;

    public synchronized void register(Context context, IntentFilter intentFilter) {
        context.registerReceiver(this, intentFilter);
        // Set after registerReceiver returns, so a registration that throws leaves the flag false.
        registered = true;
    }

    public synchronized void unregister(Context context) {
        // Cleared before unregistering so a broadcast already being delivered is dropped.
        registered = false;
        context.unregisterReceiver(this);
    }

    public synchronized boolean isRegistered() {
        return registered;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (isRegistered()) {
            handleReceive(context, intent);
        }
    }

    public abstract void handleReceive(Context context, Intent intent);
}
